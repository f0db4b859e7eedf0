package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import se.lanteno.dynapp.DataChangeListener;
import se.lanteno.dynapp.QuickUpdate;

/**
 * Creates an Intent that receives callbacks of downloaded resources the the triggering method
 * executed in the QuickUpdate intent service. 
 */
public final class ChangeReceiver extends ResultReceiver {
    /** Key to retrieve the receiver of data changes. */
    public static final String RECEIVER = "dynapp.changereceiver";
    
    /** Key to retrieve the changed resource path relative to the data directory. */
    public static final String ITEM = "item";
    
    private final DataChangeListener listener;

    public ChangeReceiver(Handler handler, DataChangeListener listener) {
        super(handler);
        this.listener = listener;
    }

    /**
     * Runs on the Handler's thread given at construction. item is null when no bundle arrives, and
     * a null listener drops the result.
     */
    @Override
    protected void onReceiveResult(int transactionResult, Bundle bundle) {
        String item = null;
        if(bundle != null){
            item = bundle.getString(ITEM);
        }
        if(listener != null){
            listener.refresh(transactionResult, item);
        }
    }

    /**
     * Builds a QuickUpdate Intent including a ChangeReceiver object with the provided
     * DataChangeListener and the associated data item.
     * 
     * @param context
     * @param item the path relative to the data directory this Intent is associated with.
     * @param changeListener notification when a sync completes.
     * @return a new receiving Intent containing a ChangeReceiver.
     */
    public static Intent intent(Context context, String item, DataChangeListener changeListener){
        // new Handler() binds to the calling thread's Looper. That thread must have one, and the
        // listener is called back on it.
        ChangeReceiver changeReceiver = new ChangeReceiver(new Handler(), changeListener);

        Intent i = new Intent(context, QuickUpdate.class);
        // ResultReceiver is Parcelable, so it travels inside the Intent to the service and calls
        // back to this process.
        i.putExtra(RECEIVER, changeReceiver);
        i.putExtra(ITEM, item);
        return i;
    }

    /**
     * Notifies the provided <code>receivingIntent</code> about a completed transaction.
     * 
     * @param transactionResult the status passed on to the receiver.
     * @param receivingIntent an Intent containing a ChangeReceiver.
     */
    public static void notifyReceiver(int transactionResult, Intent receivingIntent){
        // Intents without a receiver are ignored, so any Intent may be passed.
        ResultReceiver receiver = receivingIntent.getParcelableExtra(RECEIVER);
        if (receiver != null) {
            Bundle data = new Bundle();
            // Echoes the item stored by intent(), so the listener learns which resource the result
            // concerns.
            data.putString(ITEM, receivingIntent.getStringExtra(ITEM));
            receiver.send(transactionResult, data);
        }
    }
}
