/*
 * A sync adapter that, on each sync, asks the shared DataObjectSource to refresh every entity it
 * knows. The entities are refreshed one after another on the sync thread, and each failure is
 * reported back to the framework through syncResult.
 */
package se.lanteno.dynapp.dataobjects;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Refreshes every entity of the data-object model from the server.
 */
public class DataObjectSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = DataObjectSyncAdapter.class.getSimpleName();

    public DataObjectSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        DataObjectSource source = DataObjectSource.getInstance(getContext());
        // A failing entity is logged and counted, and the loop moves on, so one I/O error does not
        // stop the other entities from refreshing.
        for (String entity : source.getEntitySet()) {
            try {
                source.refreshObjects(entity);
            } catch (IOException e) {
                Log.e(TAG, "Failed to refresh " + entity, e);
                // A non-zero I/O exception count tells the sync framework that this run ended with
                // a soft error.
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
