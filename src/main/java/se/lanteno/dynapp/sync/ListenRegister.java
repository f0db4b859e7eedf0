/*
 * Adds resource paths to a group's stored JSON list in GroupChangeBroadcast's registry, off the
 * caller's thread. Each call queues an item and starts a worker unless one is already running. The
 * worker repeats a read, add and write for each queued item until the queue is empty. Because a
 * single worker does every read-modify-write, two adds to the same group cannot overwrite each
 * other's result.
 */
package se.lanteno.dynapp.sync;

import android.content.Context;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

class ListenRegister {

    private static final String TAG = ListenRegister.class.getSimpleName();

    /**
     * True while a worker thread is draining the queue; read and written only under the
     * ListenRegister.class lock.
     */
    private static boolean processingQueue = false;
    private static Queue<Item> listenEventQueue = new ConcurrentLinkedQueue<Item>();

    public static synchronized void addResource(Context context, String group, String resource) {
        listenEventQueue.offer(new Item(context, group, resource));
        if (!processingQueue) {
            processingQueue = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    processNextInQueue();
                }
            }).start();
        }
    }

    private static void processNextInQueue() {
        for (;;) {
            Item event = null;
            try {
                event = listenEventQueue.poll();
            } catch (NoSuchElementException e) {
                Log.e(TAG, "Concurrency issue.", e);
            }

            if (event == null) {
                // addResource offers under the same lock, so an item queued since the poll is
                // taken here instead of waiting for a later call.
                synchronized (ListenRegister.class) {
                    if (!listenEventQueue.isEmpty()) {
                        continue;
                    }
                    processingQueue = false;
                }
                break; // No more elements in the queue.
            }

            String marshaledResources = GroupChangeBroadcast.getRegistry(event.context).getString(event.group, null);
            Set<String> resources = GroupChangeBroadcast.unmarshalGroup(marshaledResources);

            // The set drops duplicates, so adding a path twice stores it once. The array order
            // follows HashSet iteration, not insertion order.
            resources.add(event.resource);

            GroupChangeBroadcast.getRegistry(event.context).edit()
                .putString(event.group, marshalGroup(resources)).commit();
        }
    }

    /**
     * If building the array fails, "[]" is returned and stored, which empties the group's list.
     */
    private static String marshalGroup(Set<String> resources) {
        String marshaledResources = "[]";

        try {
            JSONArray jsonArray = new JSONArray();

            for (String resource : resources) {
                jsonArray.put(resource);
            }

            marshaledResources = jsonArray.toString();
        } catch (Exception e) {
            Log.w(TAG, "Failed to marshal group resources: " + resources, e);
        }

        return marshaledResources;
    }

    /**
     * Keeps the caller's context until the worker processes the item, because the registry is read
     * through it.
     */
    private static class Item {

        protected Context context;
        protected String group;
        protected String resource;

        private Item(Context context, String group, String resource) {
            this.context = context;
            this.group = group;
            this.resource = resource;
        }
    }
}
