/*
 * Copies the bundled DynApp assets into local storage through LocalCache: the data files, the
 * manifest and the optional layout and content. It does this only when the data directory has no
 * readable manifest or the configured forcebootstrap value differs from the one recorded after the
 * last copy. That last value lives in its own preferences file and is updated only after a copy
 * run, so changing it in dynapp.properties triggers a new copy.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.sync.Manifest;

/**
 * Copy DynApp assets to internal storage.
 *
 */
public final class Bootstrap {

    private static final String LOG = Bootstrap.class.getSimpleName();
    private static final String TAG = Bootstrap.class.getSimpleName();

    public static final String DATADIR = "dynapp/data";
    public static final String FORCE_BOOTSTRAP = "forcebootstrap";

    /**
     * Data files are copied first, then the manifest. An IOException while copying data leaves
     * without recording the forcebootstrap value, so the next call tries again.
     */
    public static void bootstrap( Context context) throws IOException {
        if ( isCurrent(context) ) {
            Log.d( LOG, "Assets up to date, bootstrap skipped." );
        } else {
            AssetManager assets = context.getAssets(); 
            for( String filename : assets.list( DATADIR ) ) {
                Log.d( LOG, "Copy dynapp asset: " + filename );
                InputStream source = assets.open( DATADIR + "/" + filename );
                LocalCache.put( context, filename, source );
            }

            try {
                // When the assets hold no manifest, an empty serialized Manifest is stored
                // instead, so the cache still gets a .manifest.json entry.
                InputStream manifest = assets.open( "dynapp/manifest.json" );
                Log.i( LOG, "Manifest in asset is: " + manifest );
                LocalCache.put( context, ".manifest.json", manifest );
            } catch ( IOException e ) {
                Log.i( LOG, "No manifest.json in assets, creating empty instead." );
                try {
                    ByteArrayInputStream manifest = new ByteArrayInputStream( new Manifest().serialize().getBytes("UTF-8") ); 
                    LocalCache.put( context, ".manifest.json", manifest );
                } catch ( IOException e1 ) {
                    Log.w( LOG, "Failed to create empty manifest.json.", e1 );
                }
            }

            try {
                InputStream layout = assets.open( "dynapp/layout.json" );
                LocalCache.put( context, ".layout.json", layout );
            } catch ( IOException e ) {
                Log.i( LOG, "No default layout.json found in assets." );
            }

            try {
                InputStream content = assets.open( "dynapp/content.json" );
                LocalCache.put( context, ".content.json", content );
            } catch( IOException e ) {
                Log.i( LOG, "No default content.json found in assets." );
            }
            // Recorded last, so the marker only moves after all the copies above have been
            // attempted.
            updateForceBootstrap(context);
        }
    }


    // Folder where we store all data
    public static File getDataDir(Context context) {
        File filesDir = context.getFilesDir();
        File dir = new File( filesDir, DATADIR );
        // Creates the directory on every call; the result of mkdirs is not checked.
        dir.mkdirs();
        return dir;
    }

    protected static boolean isCurrent(Context context) {
        // A failure to read the app config is only logged; the force check is skipped and the
        // readable-manifest test decides.
        try {
            if(shouldForceBootstrap(context)) {
                Log.d(TAG, "Force bootstrap");
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not read app config ignoring force bootstrap", e);
        }

        return (new File( getDataDir(context), ".manifest.json")).canRead();
    }

    private static boolean shouldForceBootstrap(Context context) throws IOException {
        AppConfig config = AppConfig.readAppConfig(context);
        String newVersion= config.getForceBootstrap();
        String oldVersion = lastForceBootstrap(context);

        // A null forcebootstrap never forces a copy. Only the dynapp.properties path sets this
        // value, so settings stored by AppConfig.writeAppConfig leave it null and never force one.
        return  (newVersion != null && !newVersion.equals(oldVersion));
    }

    private static String lastForceBootstrap(Context context){
        SharedPreferences preferences = context.getSharedPreferences(FORCE_BOOTSTRAP, Context.MODE_PRIVATE);
        return preferences.getString(FORCE_BOOTSTRAP, null);
    }

    private static void updateForceBootstrap(Context context) throws IOException {
        AppConfig config = AppConfig.readAppConfig(context);
        SharedPreferences preferences = context.getSharedPreferences(FORCE_BOOTSTRAP,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString( FORCE_BOOTSTRAP, config.getForceBootstrap());
        editor.commit();
    }
}
