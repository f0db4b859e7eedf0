/*
 * A broadcast receiver bound to one group. On each change broadcast it looks up the group's
 * resource set in GroupChangeBroadcast's registry, then calls back when any changed or removed
 * name is in that set.
 */
package se.lanteno.dynapp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import se.lanteno.dynapp.OnGroupChanged;

/**
 * Passes a change broadcast on to its callback when a changed or removed resource belongs to its
 * group.
 */
class GroupChangeReceiver extends BroadcastReceiver {

    private final OnGroupChanged callback;
    private final String group;

    GroupChangeReceiver(OnGroupChanged callback, String group) {
        this.callback = callback;
        this.group = group;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The set is read when the broadcast arrives, so resources registered after this receiver
        // was created are still matched.
        Set<String> resources = GroupChangeBroadcast.unmarshalGroup(
            GroupChangeBroadcast.getRegistry(context).getString(group, null));

        if (containsAny(resources, intent.getStringArrayExtra(GroupChangeBroadcast.CHANGED))
            || containsAny(resources, intent.getStringArrayExtra(GroupChangeBroadcast.REMOVED))) {
            callback.onGroupChanged(group);
        }
    }

    private static boolean containsAny(Set<String> resources, String[] names) {
        // A broadcast that lacks the extra counts as no match.
        if (names != null) {
            for (String name : names) {
                if (resources.contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
