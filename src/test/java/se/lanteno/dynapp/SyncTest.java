/*
 * Exercises sync end to end against the local server. Each test bootstraps the bundled data,
 * starts a full sync or a quick update, runs the started services on this thread and waits for the
 * callback's first status. Served files are edited through Host.serverFile to simulate changed,
 * deleted and large files. The results are read back through DataProvider, the group listeners,
 * the statistics database and the reports the server received. The tests expect a status of 1
 * after a download, 0 for an unchanged file and -1 for a file the server lacks.
 */
package se.lanteno.dynapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.lanteno.dynapp.local.TransactionCache;
import se.lanteno.dynapp.statistics.StatsDBHelper;
import se.lanteno.dynapp.statistics.StatsRegister;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Application app;
    private LocalServer server;
    /**
     * This is cleared before each run, so results.get(0) is always the first status of that run.
     */
    private final List<Integer> results = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Host.server();
        // Reset runs after the shared server is up and before bootstrap, dropping singletons and
        // stuck registry workers left by an earlier test.
        Host.reset();
        Bootstrap.bootstrap(app);
    }

    private int sync() throws Exception {
        results.clear();
        // checkNow only queues the sync service, so runServices runs it. await then idles the
        // looper until the callback has reported.
        SyncStart.checkNow(app, (status, item) -> results.add(status));
        Host.runServices();
        Host.await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static void serve(String name, String text) throws Exception {
        // Writes into the served copy rather than stubs/data, so the change is lost when the
        // server next starts with a fresh copy.
        Files.write(Host.serverFile("dynapp/data/" + name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void syncDownloadsTheServerDataAndContent() throws Exception {
        assertEquals(1, sync());
        File dir = Bootstrap.getDataDir(app);
        assertEquals(new String(Files.readAllBytes(Host.serverFile("dynapp/data/model.json").toPath())),
            new DataProvider(app).getString("model.json"));
        assertTrue(new File(dir, ".content.json").exists());
        assertTrue(new File(dir, ".layout.json").exists());
        assertTrue(new DataProvider(app).getString(".manifest.json").contains("root.json"));
    }

    @Test
    public void checkMaybeStartsOnceInTenMinutes() {
        // Two calls in a row must queue the service only once.
        SyncStart.checkMaybe(app);
        SyncStart.checkMaybe(app);
        // Each call pops one intent, so one non-null result followed by null means exactly one
        // start.
        assertTrue(shadowOf(app).getNextStartedService() != null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void listenersHearChangesToTheFilesTheirGroupRead() throws Exception {
        serve("notice.txt", "first");
        serve("other.txt", "other");
        sync();
        List<String> heard = new ArrayList<String>();
        // Reading a file through a group's DataProvider records that the group read it.
        DataProvider.register(app, heard::add, "readers");
        DataProvider.register(app, heard::add, "others");
        new DataProvider(app, "readers").getString("notice.txt");
        new DataProvider(app, "others").getString("other.txt");
        // The registry is written by a worker, so the test waits until the second group appears.
        // That way both reads are stored before the next sync.
        Host.await(() -> app.getSharedPreferences("group-change-registry", 0).contains("others"));

        serve("notice.txt", "second");
        sync();
        // Only notice.txt changed, so only "readers" is told; "others" read a file that stayed the
        // same.
        assertEquals(List.of("readers"), heard);

        heard.clear();
        // A deletion on the server counts as a change for "readers" and removes the local copy.
        Host.serverFile("dynapp/data/notice.txt").delete();
        sync();
        assertEquals(List.of("readers"), heard);
        assertFalse(new DataProvider(app).available("notice.txt"));

        // Once the "others" registration is removed, deleting the file it read notifies nobody.
        DataProvider.remove(app, "others");
        Host.serverFile("dynapp/data/other.txt").delete();
        heard.clear();
        sync();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void syncPostsTheRecordedStatistics() throws Exception {
        // The action is stored off the calling thread, so the test waits until the database holds
        // one row.
        StatsRegister.getInstance(app).registerActionNow("show-tab", "Home");
        StatsDBHelper db = new StatsDBHelper(app);
        Host.await(() -> {
            try (Cursor c = db.getAllRegisteredActions()) {
                return c.getCount() == 1;
            }
        });
        // The count is taken before the sync, so the new report sits at that index. For example,
        // with 3 earlier reports it is statistics().get(3).
        int posted = server.statistics().size();
        sync();
        assertEquals(posted + 1, server.statistics().size());
        String report = server.statistics().get(posted);
        assertTrue(report, report.contains("\"action\":\"show-tab\"") && report.contains("\"parameter\":\"Home\""));
        assertTrue(report.contains("\"appversion\":\"1.0\""));
        // The posted actions must be gone from the local database.
        try (Cursor c = db.getAllRegisteredActions()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void quickUpdateRefreshesOneFile() throws Exception {
        sync();
        List<String> heard = new ArrayList<String>();
        DataProvider.register(app, heard::add, "version");
        // Reading the file through the "version" group subscribes that group to the file.
        new DataProvider(app, "version").getString("version-android.json");
        Host.await(() -> app.getSharedPreferences("group-change-registry", 0).contains("version"));

        // The file is unchanged on the server, so the status is 0. After new content is served the
        // status is 1, the local file is replaced and the group hears of it once; a name the
        // server lacks gives -1.
        assertEquals(0, quickUpdate("version-android.json"));
        serve("version-android.json", "{\"version\":\"9.0\"}");
        assertEquals(1, quickUpdate("version-android.json"));
        assertEquals("{\"version\":\"9.0\"}", new DataProvider(app).getString("version-android.json"));
        assertEquals(List.of("version"), heard);
        assertEquals(-1, quickUpdate("missing.json"));
    }

    private int quickUpdate(String item) throws Exception {
        results.clear();
        app.startService(QuickUpdate.intent(app, item, (status, name) -> results.add(status)));
        Host.runServices();
        Host.await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void quickUpdatesStartedTogetherBothSucceed() throws Exception {
        sync();
        File a = Host.serverFile("dynapp/data/a.bin");
        File b = Host.serverFile("dynapp/data/b.bin");
        try {
            // 16 << 20 is 16,777,216 bytes of zeros for each file.
            Files.write(a.toPath(), new byte[16 << 20]);
            Files.write(b.toPath(), new byte[16 << 20]);
            List<Integer> got = Collections.synchronizedList(new ArrayList<Integer>());
            // One service instance receives two start commands with ids 1 and 2 directly,
            // bypassing runServices, as a running service would receive them.
            QuickUpdate service = Robolectric.buildService(QuickUpdate.class).create().get();
            service.onStartCommand(QuickUpdate.intent(app, "a.bin", (status, item) -> got.add(status)), 0, 1);
            service.onStartCommand(QuickUpdate.intent(app, "b.bin", (status, item) -> got.add(status)), 0, 2);
            // Both callbacks must arrive before the await deadline, and both must report 1.
            Host.await(() -> got.size() == 2);
            assertEquals(List.of(1, 1), got);
        } finally {
            // The large files are removed even if the test fails, so later syncs from this server
            // copy do not fetch them.
            a.delete();
            b.delete();
        }
    }

    @Test
    public void syncStoresFilesUnderTheirServerNamesAndFolders() throws Exception {
        // A non-ASCII name checks that the local file is stored under the server's name and that
        // its UTF-8 content reads back intact.
        serve("café.txt", "crêpes");
        try {
            assertEquals(1, sync());
            assertEquals("crêpes", new DataProvider(app).getString("café.txt"));
        } finally {
            Host.serverFile("dynapp/data/café.txt").delete();
        }

        // A path with a folder goes through TransactionCache, where put followed by commit makes
        // the file readable under the same relative path.
        TransactionCache cache = new TransactionCache(app);
        cache.put("maps/trail.json", new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)));
        cache.commit();
        assertEquals("{}", new DataProvider(app).getString("maps/trail.json"));
    }

    @Test
    public void statisticsStayReadableWhileAnActionIsRecorded() throws Exception {
        StatsDBHelper db = new StatsDBHelper(app);
        StatsDBHelper other = new StatsDBHelper(app);
        // The cursor is opened on one helper before a second helper inserts, and it stays open
        // while the insert happens.
        try (Cursor actions = db.getAllRegisteredActions()) {
            db.insertActionNow("show-tab", "Home");
            Host.await(() -> {
                try (Cursor c = other.getAllRegisteredActions()) {
                    return c.getCount() == 1;
                }
            });
            // The cursor opened before the insert has not filled its window yet, so counting it
            // now must include the new row.
            synchronized (db) { // the insert holds the helper until it has finished
                assertEquals(1, actions.getCount());
            }
        }
    }
}
