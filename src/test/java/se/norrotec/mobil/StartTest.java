package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.norrotec.mobil.database.DBHandler;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsWithHomeAndTheConfiguredTabs() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        TabHost tabs = guide.getTabHost();
        assertEquals(5, tabs.getTabWidget().getChildCount());
        for (int i = 0; i < 5; i++) {
            tabs.setCurrentTab(i);
            Host.idle();
            Activity tab = guide.getLocalActivityManager().getActivity(tabs.getCurrentTabTag());
            assertTrue(tabs.getCurrentTabTag(), tab != null);
        }
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
    }
}
