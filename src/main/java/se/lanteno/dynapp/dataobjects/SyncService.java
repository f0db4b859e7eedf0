/*
 * An Android service that gives the system the binder of one sync adapter shared across the
 * process.
 */
package se.lanteno.dynapp.dataobjects;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    private static DataObjectSyncAdapter syncAdapter = null;

    private static final Object ADAPTER_LOCK = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock and the null check create the adapter only once per process. onCreate runs
        // before onBind, so onBind finds it set.
        synchronized (ADAPTER_LOCK) {
            if ( syncAdapter == null ) {
                syncAdapter = new DataObjectSyncAdapter(this,true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
