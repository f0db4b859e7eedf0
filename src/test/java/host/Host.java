/*
 * Keeps one local server for the test process and drives the app's startup the way a device would.
 * The server serves a temporary copy of stubs/data. start() makes sure the server is running,
 * clears static singletons and registry worker state left by earlier tests, creates the providers
 * declared in the manifest, runs LauncherActivity until it is finishing, drains the started
 * services and then starts the next activity. Services run one at a time on the calling thread
 * until the shadow application has none queued, and the main looper is idled after each one. The
 * server and its data folder are static state that serverFile and stopServer also depend on.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.norrotec.mobil.LauncherActivity;

/**
 * The host's part under Robolectric: the local server, and running the services that the app
 * starts, as Android would.
 */
public final class Host {

    /**
     * This is null until server() first runs, and null again after stopServer(). It is only
     * changed under the class lock.
     */
    private static LocalServer server;
    /**
     * Each time server() starts a server it replaces this with a fresh copy, so edits made through
     * serverFile last only until the next stopServer.
     */
    private static File data;

    private Host() {
    }

    /** The local server, serving from a fresh copy of stubs/data that a test may change. */
    public static synchronized LocalServer server() throws IOException {
        // The server starts lazily. The first call copies stubs/data so tests can edit the served
        // files without changing stubs/data itself.
        if (server == null) {
            data = Files.createTempDirectory("stub-data").toFile();
            copy(new File("stubs/data").toPath(), data.toPath());
            server = LocalServer.start(data);
        }
        return server;
    }

    /** Stops the local server, as a lost network would; the next server() starts it again. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The file that the local server serves under the given path of its data folder. */
    public static File serverFile(String path) throws IOException {
        // Ensures the server and its data folder exist first; without this call, data could still
        // be null.
        server();
        return new File(data, path);
    }

    private static void copy(Path from, Path to) throws IOException {
        // Files.walk yields the root first and each directory before its contents, so every folder
        // exists before its files are copied into it. The stream is closed to release its
        // directory handles.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative part is resolved as a string so the target is built on the target's
                // own file system. The root itself maps to "to".
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Drops the singletons that hold on to an earlier test's application. */
    public static void reset() throws Exception {
        // For each listed class, this clears every static field whose type is that class, which is
        // the held instance. The next access then builds a new instance bound to the current
        // test's application.
        for (String type : new String[] {"android.support.v4.content.LocalBroadcastManager",
                "se.lanteno.dynapp.statistics.StatsRegister", "se.lanteno.dynapp.dataobjects.DataObjectSource"}) {
            for (Field field : Class.forName(type).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(type)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Robolectric drops the pending disk writes of the test before, so a registry worker caught
        // in commit() then waits for ever; the next test's writes need a worker of their own.
        for (String type : new String[] {"se.lanteno.dynapp.sync.ListenRegister", "se.lanteno.dynapp.sync.GroupChangeBroadcast"}) {
            for (Field field : Class.forName(type).getDeclaredFields()) {
                field.setAccessible(true);
                // Only static fields are touched. Boolean flags go back to false and static queues
                // are emptied; any other static field is left as it is.
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                } else if (field.getType() == boolean.class) {
                    field.set(null, false);
                } else if (field.get(null) instanceof Queue) {
                    ((Queue<?>) field.get(null)).clear();
                }
            }
        }
    }

    /**
     * Starts the app as Android does: LauncherActivity, its background work and the services it
     * starts, then the activity it starts next, which is returned.
     */
    public static Activity start() throws Exception {
        // Order matters here. The server is up before the app can reach it, singletons are dropped
        // before anything uses them, and providers are created before the launcher, as at process
        // start.
        server();
        reset();
        installProviders();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Idles the main looper until the launcher is finishing, so the work it posted gets to
        // run.
        await(launcher::isFinishing);
        runServices();
        // Robolectric records the activity the launcher started instead of launching it, so it is
        // started here.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return startActivity(next);
    }

    /** Creates the content providers that the manifest declares, as Android does at process start. */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /**
     * Starts the activity that the intent names, in the orientation of its manifest entry, and runs
     * what it starts in the background.
     */
    public static <T extends Activity> T startActivity(Intent intent) throws Exception {
        // Oriented applies the manifest orientation before setup. The services the activity
        // started while being created run next.
        T activity = Oriented.<T>start(intent).get();
        runServices();
        return activity;
    }

    /** Runs every service that was started, until none is left; an IntentService's work is done in place. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call pops one queued intent. Services started by a running service are therefore
        // picked up in later rounds, until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // create() runs onCreate before any work is handed over, as Android does.
            Service service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof IntentService) {
                // On a device, onHandleIntent runs on the IntentService's worker thread. Calling
                // it here by reflection finishes the work on this thread before the loop goes on.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 means a plain start, and start id 1 is passed for every service.
                service.onStartCommand(intent, 0, 1);
            }
            // Lets main-looper work posted by this service run before the next service starts.
            idle();
        }
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms of wall-clock time. Each round sleeps 20 ms and then idles the
        // looper, so there are at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * Runs the tasks that are due on the main looper at its current time.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
