/*
 * Drives the Home tab of the started guide through Robolectric. Each test starts the app via Host,
 * finds Home's views, then changes served data or UI state and waits for the screen to follow.
 * Data files written by serve go on a server shared by all tests. The served list records them and
 * tearDown deletes them after every test, so one test's configuration never leaks into the next.
 */
package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lanteno.dynapp.SyncStart;
import se.norrotec.mobil.widget.calendar.CalendarWidget;
import se.norrotec.mobil.widget.location.LocationWidget;
import se.norrotec.mobil.widget.news.NewsWidget;
import se.norrotec.mobil.widget.skiinfo.SkiInfoPagerActivity;
import se.norrotec.mobil.widget.skiinfo.SkiInfoWidget;
import se.norrotec.mobil.widget.update.UpdateWidget;
import se.norrotec.mobil.widget.weather.WeatherWidget;

/** The Home tab's own parts: background and credit, the popup notification, the widget strip. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Every file serve has written in the current test. JUnit creates a new instance per test, so
     * the list starts empty each time.
     */
    private final List<File> served = new ArrayList<File>();

    /** Puts a data file on the local server, which is shared by every test in this run, for this test only. */
    private void serve(String name, String text) throws Exception {
        File file = Host.serverFile("dynapp/data/" + name);
        // The file is recorded before the write, so a file left half-written by a failing write is
        // still removed in tearDown.
        served.add(file);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // Deleting the files returns the server to its shipped data.
        served.forEach(File::delete);
    }

    @Test
    public void backgroundAndCreditFollowTheConfigurationThroughASync() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        Activity home = guide.getCurrentActivity();
        ImageView background = (ImageView) home.findViewById(R.id.backgroundImageView);
        TextView credit = (TextView) home.findViewById(R.id.creditView);
        LinearLayout widgets = (LinearLayout) home.findViewById(R.id.widgetContainer);
        // Before any sync, Home shows the credit from the configuration shipped with the app.
        assertEquals("Photo: placeholder", credit.getText().toString());
        Drawable shipped = background.getDrawable();
        // The two images are told apart by shape alone: the shipped background is portrait, so its
        // height exceeds its width.
        assertTrue(shipped.getIntrinsicHeight() > shipped.getIntrinsicWidth()); // background.png, 32 x 48

        // The replacement configuration names a different background, a different credit and a
        // single News widget.
        serve("homescreen-configuration.json", "{\"background\":\"news.png\",\"backgroundCredit\":\"Photo: news\",\"widgets\":[\"News\"]}");
        SyncStart.checkNow(guide);
        // checkNow only starts the sync. runServices runs the services it queued, and those fetch
        // the new configuration.
        Host.runServices();
        // The download and redraw happen asynchronously, so the test polls until the credit
        // changes instead of asserting at once.
        Host.await(() -> "Photo: news".equals(credit.getText().toString()));
        assertEquals(background.getDrawable().getIntrinsicWidth(), background.getDrawable().getIntrinsicHeight()); // news.png, 16 x 16
        // The widget list is rebuilt separately from the credit, hence its own wait. A single
        // child means the shipped list of widgets was replaced.
        Host.await(() -> widgets.getChildCount() == 1);
        assertTrue(widgets.getChildAt(0) instanceof NewsWidget);
    }

    @Test
    public void popupIsShownOnceAndAgainWhenItChanges() throws Exception {
        Host.start();
        // The first start shows the shipped popup text.
        assertEquals("Welcome to Demo Town.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // reset clears the latest dialog. A null after the second start therefore means that start
        // showed nothing, because the same text had already been shown.
        ShadowAlertDialog.reset();
        Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A changed text under the en key counts as a new popup and is shown on the next start.
        serve("popup-notification.json", "{\"en\":\"The ice road is closed.\"}");
        Host.start();
        assertEquals("The ice road is closed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theStripHoldsTheConfiguredWidgetsAndRotatesWhileResumed() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        Activity home = guide.getCurrentActivity();
        LinearLayout list = (LinearLayout) home.findViewById(R.id.widgetContainer);
        LinearLayout strip = (LinearLayout) home.findViewById(R.id.minimizedWidgetContainer);
        // The child classes, read in order, show which widgets were built and in what sequence.
        Class<?>[] types = new Class<?>[list.getChildCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = list.getChildAt(i).getClass();
        }
        assertEquals(Arrays.asList(WeatherWidget.class, NewsWidget.class, CalendarWidget.class, LocationWidget.class,
            SkiInfoWidget.class, UpdateWidget.class), Arrays.asList(types));
        // The minimized strip holds one entry per widget, six here.
        assertEquals(6, strip.getChildCount());

        View toggle = home.findViewById(R.id.toggleWidgetsButton);
        // The toggle swaps which container is shown: the list is hidden and the strip becomes
        // visible.
        toggle.performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, strip.getVisibility());

        // Waits for the first two widgets in the list to become visible before recording the
        // strip's first child.
        Host.await(() -> list.getChildAt(0).getVisibility() == View.VISIBLE && list.getChildAt(1).getVisibility() == View.VISIBLE);
        View first = strip.getChildAt(0);
        // Switching to tab 1 and back pauses and resumes Home. Afterwards the strip's first child
        // must be a different view, which is how the rotation is observed.
        guide.getTabHost().setCurrentTab(1);
        Host.idle();
        guide.getTabHost().setCurrentTab(0);
        Host.await(() -> strip.getChildAt(0) != first);
        assertEquals(View.VISIBLE, strip.getChildAt(0).getVisibility());

        // A second click restores the list and hides the strip.
        toggle.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void theSkiInfoPageIndicatorWidensWhenItsCountGrows() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        // The pager opens at the first destination, so the indicator starts sized for two
        // destinations.
        SkiInfoPagerActivity pager = Host.startActivity(new Intent(guide, SkiInfoPagerActivity.class).putExtra("currentSelection", 0));
        PageIndicator dots = (PageIndicator) pager.findViewById(R.id.skiInfoPageIndicator);
        int two = dots.getWidth(); // two destinations
        dots.setNumIndicators(3);
        // Layout is posted, so the main looper is advanced before the new width is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One more dot adds 20 dp, converted to pixels with the display density. At density 1.5
        // that is (int) 30.0, so 30 pixels are added.
        assertEquals(two + (int) (20 * pager.getResources().getDisplayMetrics().density), dots.getWidth());
    }
}
