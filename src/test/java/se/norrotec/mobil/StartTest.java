/*
 * Starts the whole guide and checks that its tab host opens, including when the stored dynamic
 * configuration is unreadable. The Configuration singleton is cleared through reflection so that a
 * later start reads the stored file as a fresh process would. It is cleared again afterwards so
 * other tests do not inherit it.
 */
package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import host.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.database.DBHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsWithHomeAndTheConfiguredTabs() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        TabHost tabs = guide.getTabHost();
        // Home plus four configured tabs give five tab indicators. Each tab is selected and idled
        // so that its activity gets created.
        assertEquals(5, tabs.getTabWidget().getChildCount());
        for (int i = 0; i < 5; i++) {
            tabs.setCurrentTab(i);
            Host.idle();
            Activity tab = guide.getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
            assertTrue(tabs.getCurrentTabTag(), tab != null);
        }
        // Waiting for category 50 lets the first sync finish within this test.
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
    }

    @Test
    public void theTabsOpenWhenTheStoredDynamicConfigurationDoesNotParse() throws Exception {
        Field instance = Configuration.class.getDeclaredField("instance");
        instance.setAccessible(true);
        File served = Host.serverFile("dynapp/data/dynamic-configuration.json");
        try {
            Files.write(served.toPath(), "{\"eventsCategoryId\":".getBytes(StandardCharsets.UTF_8)); // cut short
            // The first start downloads the truncated file and stores it.
            Host.start();
            instance.set(null, null); // the next start is a new process, which reads the stored file
            TouristGuide guide = (TouristGuide) Host.start();
            for (String tab : new String[] {"Guide", "Calendar", "Search"}) {
                guide.getTabHost().setCurrentTabByTag(tab);
                Host.idle();
                assertTrue(tab, guide.getCurrentActivity() != null);
            }
        } finally {
            served.delete();
            // Cleared again so that later tests load their configuration afresh.
            instance.set(null, null);
        }
    }
}
