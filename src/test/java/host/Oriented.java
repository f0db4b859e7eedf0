/*
 * Starts activities through Robolectric controllers after setting their requested orientation, so
 * code that reads the orientation during creation already sees it. start(intent) takes the
 * orientation from the activity's manifest entry. turn() takes it from the running activity,
 * switches the resource qualifier, saves the old instance's state, tears the instance down and
 * rebuilds it from the saved Bundle. Both paths go through one private start, which sets the
 * orientation before setup and idles the main looper afterwards.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts activities with the screen orientation that Android gives them: the one the manifest asks
 * for at the start, and the one the activity asked for when a change of it makes Android create the
 * activity anew (Robolectric does neither by itself).
 */
public final class Oriented {

    private Oriented() {
    }

    /** Starts the activity that the intent names, in the orientation of its manifest entry. */
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // Looks up the manifest entry of the intent's component, so the intent must name its
        // component explicitly.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        return start(intent, info.screenOrientation, null);
    }

    /**
     * Turns the screen to the orientation that the activity asked for: the activity is destroyed and
     * created anew from its saved state, as Android does for an activity that does not handle the change.
     */
    public static <T extends Activity> ActivityController<T> turn(ActivityController<T> controller) throws Exception {
        T old = controller.get();
        int orientation = old.getRequestedOrientation();
        // Only an explicit landscape request selects "+land". Any other value, such as portrait or
        // unspecified, selects "+port".
        RuntimeEnvironment.setQualifiers(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
        Bundle state = new Bundle();
        // State is saved before pause, stop and destroy, in the order that a configuration change
        // follows.
        controller.saveInstanceState(state).pause().stop().destroy();
        // The old intent is reused, so the new instance sees the same extras.
        return start(old.getIntent(), orientation, state);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent, int orientation, Bundle state) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // The orientation is set on the built but not yet created activity, so onCreate already
        // sees it.
        controller.get().setRequestedOrientation(orientation);
        if (state == null) {
            controller.setup();
        } else {
            // The saved bundle goes to the new instance's creation and restore steps.
            controller.setup(state);
        }
        // Runs work that the activity posted while it was starting.
        Host.idle();
        return controller;
    }
}
