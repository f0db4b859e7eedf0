/*
 * Starts the whole app against the local server and visits each tab of the TouristGuide tab host.
 * For each tab it selects the tab, runs the services and looper work the selection set off, waits,
 * and writes the window's decor view to a PNG named by tab index and tag. Native graphics mode
 * makes the drawn bitmap hold real pixels.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.norrotec.mobil.TouristGuide;

/**
 * The README's start: the local server and the app from LauncherActivity, with a PNG of each tab
 * that it reaches in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        LocalServer server = Host.server();
        // The cast expects the activity that the launcher opened to be TouristGuide; it fails with
        // a ClassCastException otherwise.
        TouristGuide guide = (TouristGuide) Host.start();
        TabHost tabs = guide.getTabHost();
        File screens = new File("target/screens");
        screens.mkdirs();
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            tabs.setCurrentTab(i);
            Host.idle();
            Host.runServices();
            // A real one-second pause gives background threads time to finish before the looper is
            // idled again and the screen is captured.
            Thread.sleep(1000);
            Host.idle();
            // For example, the first tab with the tag "home" is saved as 0-home.png.
            save(guide, new File(screens, i + "-" + tabs.getCurrentTabTag() + ".png"));
        }
        System.out.println("Screens in " + screens.getAbsolutePath() + "; statistics posted: " + server.statistics());
    }

    static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
