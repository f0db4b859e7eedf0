/*
 * Groups Robolectric shadows that let the real tab and embedded-activity framework code run. The
 * tab shadows declare no @Implementation methods, so calls go to the real classes. RealParent
 * reports the parent that the framework stored in the activity, and the group shadows inherit that
 * behaviour.
 */
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own tab shadows only record the tab specs and never launch the tab activities.
 * These shadows replace them and implement nothing, so the real TabHost, TabActivity,
 * ActivityGroup and LocalActivityManager code runs, as on Android (robolectric.properties).
 */
public final class RealTabs {

    private RealTabs() {
    }

    /**
     * Extends ShadowViewGroup, so Robolectric's view-group shadowing still applies underneath.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Inherits RealParent's getParent, so an ActivityGroup that is itself embedded also reports
     * its real parent.
     */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParent {
    }

    /**
     * The shadow chain follows the framework's own chain, in which TabActivity extends
     * ActivityGroup.
     */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** An embedded activity's parent is the one that Android attached it to. */
    @Implements(Activity.class)
    public static class RealParent extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected Activity getParent() {
            // mParent is the field that Activity.attach fills in for an embedded activity. When it
            // is null the activity is top level, and ShadowActivity's own answer is returned.
            Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
            return parent != null ? parent : super.getParent();
        }
    }

    /** The host has no SDK sandbox (the real check needs the system context that it lacks). */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always answers false, so activity starts never take the sandbox path.
            return false;
        }
    }
}
