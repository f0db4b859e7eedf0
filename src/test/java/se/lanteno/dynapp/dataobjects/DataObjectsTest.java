/*
 * Robolectric tests for the data-object layer, run against the stub host server after a bootstrap
 * and sync check. The tests cover three paths. Objects are refreshed from the server and read back
 * with their related rows. A requested sync reaches the sync adapter that the manifest registers,
 * through its binder. DatabaseHelper migrates tables and handles a bad schema. Two tests
 * temporarily rewrite a server file and restore it in a finally block, so later tests see the
 * original data.
 */
package se.lanteno.dynapp.dataobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import se.lanteno.dynapp.Bootstrap;
import se.lanteno.dynapp.SyncStart;
import se.lanteno.dynapp.local.LocalCache;

@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest {

    private Application app;

    /**
     * Host.runServices comes after SyncStart.checkNow, so the model and objects that the check
     * fetches are in place before a test body runs. aSourceBuiltBeforeTheModelArrivesHasNoObjects
     * removes root.json to undo this.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.server();
        Host.reset();
        Bootstrap.bootstrap(app);
        SyncStart.checkNow(app);
        Host.runServices();
    }

    @Test
    public void refreshedObjectsAreReadBackWithTheirRelationships() throws Exception {
        DataObjectSource source = DataObjectSource.getInstance(app);
        // getObjects counts only what a refresh has stored, so the refresh of "place" has to come
        // first.
        source.refreshObjects("place");
        assertEquals(2, source.getObjects("place").size());

        DataObject church = source.getObject("place", "p1");
        assertEquals("Old Church Town", church.getString("name"));
        assertEquals(5, church.getInt("rating"));
        // The photos relationship comes back as a cursor wrapper over the related rows, and their
        // order follows the stub data.
        ObjectCursorWrapper photos = church.getObjects("photos");
        assertEquals(2, photos.size());
        assertEquals("The church", photos.get(0).getString("caption"));

        // A repeated change notification for the source's group must leave it able to answer,
        // which the read of p2 checks.
        source.onGroupChanged("DataObjectSource");
        source.onGroupChanged("DataObjectSource");
        assertEquals("Harbour", source.getObject("place", "p2").getString("name"));
    }

    @Test
    public void requestedSyncRunsTheAdapterThatTheManifestRegisters() throws Exception {
        SyncUtil.requestSyncNow(app);
        // The account type and authority must match what SyncUtil requests; exactly one request is
        // expected from a single requestSyncNow.
        Account account = new Account(SyncUtil.ACCOUNT_NAME, "se.norrotec.mobil.datasync.type");
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "se.norrotec.mobil.datasync.provider");
        assertEquals(1, status.syncRequests);

        // The first service answering the platform's SyncAdapter action must be SyncService, which
        // shows that the manifest registration resolves.
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(new Intent("android.content.SyncAdapter"), 0);
        assertEquals(SyncService.class.getName(), services.get(0).serviceInfo.name);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
            Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // The adapter is driven through its binder, so the calling uid is set to the system uid,
        // as when the platform's sync manager calls it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        AtomicReference<SyncResult> finished = new AtomicReference<SyncResult>();
        // The sync context records the result of onFinished; heartbeats are ignored.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.set(result);
            }
        }, "se.norrotec.mobil.datasync.provider", account, new Bundle());
        // startSync may finish on another thread, so the test waits until onFinished has stored a
        // result.
        Host.await(() -> finished.get() != null);
        // The result's debug string is the failure message, so a failed sync shows its counters.
        assertTrue(finished.get().toDebugString(), !finished.get().hasError());
        assertNotNull(DataObjectSource.getInstance(app).getObject("place", "p1"));
    }

    @Test
    public void aSourceBuiltBeforeTheModelArrivesHasNoObjects() throws Exception {
        // With the cached model removed, a new source is built directly rather than through
        // getInstance. It must report null objects for "place", not an empty list, and an empty
        // entity set.
        LocalCache.remove(app, "root.json");
        DataObjectSource source = new DataObjectSource(app);
        assertNull(source.getObjects("place"));
        assertTrue(source.getEntitySet().isEmpty());
    }

    @Test
    public void entitiesThatReferToEachOtherLoad() throws Exception {
        File model = Host.serverFile("dynapp/data/place.json");
        byte[] text = Files.readAllBytes(model.toPath());
        try {
            // The end of the attribute list is rewritten so that the place entity gains a
            // relationship whose entity is place itself.
            Files.write(model.toPath(), new String(text, StandardCharsets.UTF_8).replace("\"type\":\"string\"}]}",
                "\"type\":\"string\"}],\"relationships\":[{\"name\":\"place\",\"entity\":{\"name\":\"place\","
                + "\"attributes\":[{\"name\":\"name\",\"type\":\"string\"}]}}]}").getBytes(StandardCharsets.UTF_8));
            // The sync check and services run again so that the changed model is fetched and
            // loaded.
            SyncStart.checkNow(app);
            Host.runServices();
            // The self-reference loads once: the entity set holds just "place", and no second copy
            // or endless nesting appears.
            assertEquals(Set.of("place"), DataObjectSource.getInstance(app).getEntitySet());
        } finally {
            // The original bytes are written back even when an assertion fails.
            Files.write(model.toPath(), text);
        }
    }

    @Test
    public void bigIntegersAreReadBackWhole() throws Exception {
        File objects = Host.serverFile("dynapp/objects/place.json");
        byte[] text = Files.readAllBytes(objects.toPath());
        try {
            // 5000000000 is above the int maximum of 2147483647, so the rating must survive as a
            // whole long.
            Files.write(objects.toPath(), new String(text, StandardCharsets.UTF_8).replace("\"rating\":5,", "\"rating\":5000000000,")
                .getBytes(StandardCharsets.UTF_8));
            DataObjectSource source = DataObjectSource.getInstance(app);
            source.refreshObjects("place");
            // assertEquals compares boxed objects here, so get must return a Long equal to
            // 5000000000L. An Integer or a Double would fail.
            assertEquals(5000000000L, source.getObject("place", "p1").get("rating"));
        } finally {
            Files.write(objects.toPath(), text);
        }
    }

    @Test
    public void tablesMigrateAgainAndAFailedMigrationEndsItsTransaction() throws Exception {
        DatabaseHelper helper = new DatabaseHelper(app);
        JSONArray attributes = new JSONArray("[{\"name\":\"title\",\"type\":\"string\"}]");
        // The same table is updated three times with the same attributes; each repeat must succeed
        // on a table that already exists.
        helper.updateTable("note", attributes, false);
        helper.updateTable("note", attributes, false);
        helper.updateTable("note", attributes, false);
        try {
            // An attribute without a type makes updateTable throw JSONException; reaching fail
            // means it was accepted.
            helper.updateTable("note", new JSONArray("[{\"name\":\"title\"}]"), false);
            fail("an attribute without a type is refused");
        } catch (JSONException expected) {
            // After the failure, the writable database must not be left inside a transaction.
            assertFalse(helper.getWritableDatabase().inTransaction());
        }
    }
}
