/*
 * Runs the library's startup pieces on Robolectric's application. Bootstrap copies bundled data
 * into the data folder. AppConfig takes its configuration from an app link and can go back to the
 * built-in one. Upgrade shows a dialog only once the cached version file carries a different
 * version.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.lanteno.dynapp.local.LocalCache;

/** Bootstrap, app links and the upgrade check. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bootstrapCopiesTheBundledDataOnceAndAgainWhenForced() throws Exception {
        // The first run creates the data files. The second run below must leave an edited file
        // alone, which shows that the copy happens only once.
        Bootstrap.bootstrap(app);
        File version = new File(Bootstrap.getDataDir(app), "version-android.json");
        assertTrue(version.exists());
        assertTrue(new File(Bootstrap.getDataDir(app), ".manifest.json").exists());

        Files.write(version.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        Bootstrap.bootstrap(app);
        assertEquals("changed", new DataProvider(app).getString("version-android.json"));

        // Storing "0" under FORCE_BOOTSTRAP, in the preferences file of the same name, makes the
        // next bootstrap copy again. That replaces the edited text with the bundled JSON.
        app.getSharedPreferences(Bootstrap.FORCE_BOOTSTRAP, 0).edit().putString(Bootstrap.FORCE_BOOTSTRAP, "0").commit();
        Bootstrap.bootstrap(app);
        assertTrue(new DataProvider(app).getString("version-android.json").contains("\"version\""));
    }

    @Test
    public void appLinkReplacesTheBuiltInConfigurationUntilRestored() throws Exception {
        // The link carries user, password, group, app and host. The app URL is built from the
        // host, the group and the app.
        AppConfig.writeAppConfig(app, "se-wip-app://open?username=u&password=p&group=g&app=a&hostname=example.org");
        AppConfig config = AppConfig.readAppConfig(app);
        assertEquals("https://example.org/dynapp-server/rest/groups/g/apps/a", config.getAppUrl());
        assertEquals("u", config.getUser());

        try {
            // A link without a group throws, and the catch block confirms that the earlier
            // configuration stays in force.
            AppConfig.writeAppConfig(app, "se-wip-app://open?username=u&password=p&app=a&hostname=example.org");
            fail("a link without a group is refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("g", AppConfig.readAppConfig(app).getGroup());
        }

        AppConfig.restoreBuiltInAppConfiguration(app);
        // Restoring brings back the built-in base URL.
        assertEquals("http://127.0.0.1:18080/dynapp-server", AppConfig.readAppConfig(app).getBaseUrl());
    }

    @Test
    public void upgradeIsOfferedOnlyForANewerVersion() throws Exception {
        Bootstrap.bootstrap(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Right after bootstrap, the bundled version file leads to no dialog.
        Upgrade.show(activity, true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Replacing the cached version file with version 1.1 makes the same check show a dialog.
        LocalCache.put(app, "version-android.json", new ByteArrayInputStream(
            "{\"version\":\"1.1\",\"title\":\"New\",\"message\":\"Get it\",\"ignorelabel\":\"Later\",\"upgradelabel\":\"Upgrade\"}".getBytes("UTF-8")));
        Upgrade.show(activity, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
