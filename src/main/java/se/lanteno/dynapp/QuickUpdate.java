/*
 * Android Service that refreshes one cached resource from the server, on a background thread per
 * start request. It reads the app config, looks up the resource's etag in the local manifest and
 * issues a conditional GET. It stores any new content and etag, then reports STATUS_CURRENT,
 * STATUS_REFRESH or STATUS_FAILURE through ChangeReceiver using the start intent. On a refresh it
 * also broadcasts the resource as added to group listeners.
 */
package se.lanteno.dynapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.sync.ChangeReceiver;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;
import se.lanteno.dynapp.sync.Manifest;

/**
 * Update local copy of resource:
 *   update and notify on data change
 *   
 */
public final class QuickUpdate extends Service {

    private static final String LOG = QuickUpdate.class.getSimpleName();
    
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_CURRENT = 0;
    public static final int STATUS_REFRESH = 1;
    
    private final DefaultHttpClient client = new DefaultHttpClient();
    private AppConfig config;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
 
    /**
     * Builds the start intent through ChangeReceiver, which ties the item to the listener that
     * receives the status.
     */
    public static Intent intent(Context context, String item, DataChangeListener listener) {
        return ChangeReceiver.intent(context, item, listener);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Network work runs off the main thread. stopSelf(startId) stops the service only when
        // this was the latest start request, so overlapping requests keep it alive.
        Thread remoteUpdate = new Thread() {
            @Override
            public void run() {
                update(intent);
                stopSelf(startId);
            }  
        };
        remoteUpdate.start();
        // The service is not restarted if its process is killed, so an interrupted update is lost
        // and not retried.
        return Service.START_NOT_STICKY;
    }
    
    // One update at a time: the client holds a single connection, and the manifest is read and
    // written back.
    private synchronized void update(Intent intent) {
        String resource = intent.getStringExtra("item");

        try {
            Log.d( LOG, "Starting remote update of resource: " + resource );
            long latency = System.currentTimeMillis();

            // Re-read on every update, so a configuration saved in the meantime takes effect.
            config = AppConfig.readAppConfig( this );

            Manifest manifest = LocalCache.openManifest(this);
            String etag = manifest.getEtag( resource );
            String newEtag = retrieve(resource, etag);
            
            // A null etag means the request failed or got an unexpected status. An equal etag
            // means nothing changed, so the manifest is rewritten only when the etag differs.
            if (newEtag != null) {
                if ( newEtag.equals(etag) ) {
                    ChangeReceiver.notifyReceiver(STATUS_CURRENT, intent);    
                } else {
                    manifest.setEtag(resource, newEtag);
                    LocalCache.persistManifest(this, manifest);
                    ChangeReceiver.notifyReceiver(STATUS_REFRESH, intent);
                    notifyGroupChangeListeners(resource, newEtag);
                }
            } else {
                ChangeReceiver.notifyReceiver( STATUS_FAILURE, intent );
            }

            latency = System.currentTimeMillis() - latency;
            Log.d( LOG, "Remote update took (ms): " + latency );
        } catch (IOException e) {
            ChangeReceiver.notifyReceiver( STATUS_FAILURE, intent );
            Log.e(LOG, "Failed to update resource: " + resource, e);
        }
    }

    private void notifyGroupChangeListeners(String resource, String etag) {
        String[] added = new String[0];
        String[] removed = new String[0];
        // update calls this only with a non-null etag, so the resource always lands in the added
        // list.
        if (etag != null) {
            added = new String[] { resource };
        } else {
            removed = new String[] { resource };
        }
       
        GroupChangeBroadcast.broadcast( this, added, removed );
    }
    
    private String retrieve(String item, String etag) throws IOException {
        String uri = config.getDataUrl(item);
        
        HttpGet get = new HttpGet( uri );
        get.addHeader(config.getBasicAuth());        
        get.addHeader( config.getInstallationId() );

        // Sends the known etag so the server can answer 304 when the resource is unchanged.
        Manifest.addIfNoneMatch(get, etag);
        
        RequestProcessor processor = config.getProcessor();
        HttpResponse response = processor.processRequest( client, get );
        
        int code = response.getStatusLine().getStatusCode();

        String newEtag = null;
        if (code == HttpStatus.SC_OK) {
            InputStream content = null;
            try {
                content = response.getEntity().getContent();
                // The content is written to the cache before the etag is parsed, and the stream is
                // closed in finally whatever happens.
                LocalCache.put(this, item, content );
                newEtag = Manifest.parseEtag(response);
            } finally {
                IO.closeQuietly(content);
            }
        } else if( code == HttpStatus.SC_NOT_MODIFIED ) {
            // A 304 returns the old etag unchanged, which update reports as STATUS_CURRENT.
            newEtag = etag;
        } else {
            // Any other status returns null, which update reports as STATUS_FAILURE.
            Log.w( LOG, "Not updating resource " + item + " - server response is: " + code);
        }
        return newEtag;
    }
}
