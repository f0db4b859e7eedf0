/*
 * Sends in-process local broadcasts carrying arrays of changed and removed resource paths, and
 * keeps one registered receiver per group. Each group's resource paths are stored as a JSON array
 * string under the group name in a private SharedPreferences file. ListenRegister adds paths to
 * that file. remove deletes a group's entry on a worker thread that drains a queue. A
 * processingQueue flag, read and written only under the class lock, ensures at most one drain
 * thread runs at a time.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

import se.lanteno.dynapp.OnGroupChanged;

public final class GroupChangeBroadcast {

    public static final String REGISTRY = "group-change-registry";
    private static final String TAG = GroupChangeBroadcast.class.getName();

    public static final String CHANGED = "changed";
    public static final String REMOVED = "removed";

    /**
     * The filter's action is the same string used as the broadcast action, so every receiver
     * registered here gets every broadcast sent by broadcast.
     */
    private static final IntentFilter UPDATE = new IntentFilter(TAG);
    /**
     * Maps each group to the receiver currently registered for it.
     */
    private static final Map<String, GroupChangeReceiver> RECEIVER_REGISTRY;
    private static final Queue<String> REMOVE_QUEUE;
    private static boolean processingQueue;

    static {
        RECEIVER_REGISTRY = new HashMap<String, GroupChangeReceiver>();
        REMOVE_QUEUE = new ConcurrentLinkedQueue<String>();
    }

    public static void broadcast(Context context, String[] updatedResources, String[] removedResources) {
        Intent intent = new Intent(TAG);
        intent.putExtra(CHANGED, updatedResources);
        intent.putExtra(REMOVED, removedResources);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The new receiver is registered before the previous one for the same group is unregistered.
     * Registering a group again therefore replaces its receiver without a moment where neither is
     * registered.
     */
    public static void register(final Context context, OnGroupChanged callback, final String group) {
        GroupChangeReceiver filteredReceiver = new GroupChangeReceiver(callback, group);
        LocalBroadcastManager.getInstance(context).registerReceiver(filteredReceiver, UPDATE);

        GroupChangeReceiver previousReceiver = RECEIVER_REGISTRY.put(group, filteredReceiver);
        if (previousReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(previousReceiver);
        }
    }

    /**
     * Only a group that had a receiver is queued. Its stored resource list is deleted later on the
     * worker thread, not before this method returns.
     */
    public static synchronized void remove(final Context context, String group) {
        GroupChangeReceiver filteredReceiver = RECEIVER_REGISTRY.remove(group);
        if (filteredReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(filteredReceiver);
            REMOVE_QUEUE.offer(group);

            // A drain thread is started only when none is running; a running one will pick up this
            // group.
            if (!processingQueue) {
                processingQueue = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        processRemoveQueue(context);
                    }
                }).start();
            }
        }
    }

    private static void processRemoveQueue(Context context) {
        for (;;) {
            String group = null;
            try {
                group = REMOVE_QUEUE.poll();
            } catch (NoSuchElementException e) {
                Log.e(TAG, "Concurrency issue.", e);
            }
            if (group == null) {
                // remove offers under the same lock, so a group queued since the poll is taken
                // here instead of waiting for a later remove.
                synchronized (GroupChangeBroadcast.class) {
                    if (!REMOVE_QUEUE.isEmpty()) {
                        continue;
                    }
                    processingQueue = false;
                }
                break; // No more elements in the queue.
            }
            // commit() writes to disk synchronously, which is acceptable here because this runs
            // off the caller's thread.
            getRegistry(context).edit().remove(group).commit();
        }
    }

    /**
     * Labels provided resource within the given group for future data changes.
     * 
     * @param context
     * @param group is a String holding a logical key to group multiple resources.
     * @param resource path to the resource relative to the data directory.
     */
    public static void listenFor(final Context context, final String group, final String resource) {
        // Returns at once; the path is added to the group's stored list later on ListenRegister's
        // worker thread.
        ListenRegister.addResource(context, group, resource);
    }

    /**
     * Returns an empty set for null input. Malformed JSON is logged, and the set keeps only the
     * paths read before the error. Duplicate paths collapse into one entry.
     */
    protected static Set<String> unmarshalGroup(String source) {
        Set<String> resources = new HashSet<String>();

        if (source != null) {
            try {
                JSONArray jsonArray = new JSONArray(source);
                for (int i = 0; i < jsonArray.length(); i++) {
                    resources.add(jsonArray.getString(i));
                }
            } catch (JSONException je) {
                Log.w(TAG, "Failed to unmarshal group resources: " + source, je);
            }
        }
        return resources;
    }

    protected static SharedPreferences getRegistry(Context context) {
        return context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE);
    }
}
