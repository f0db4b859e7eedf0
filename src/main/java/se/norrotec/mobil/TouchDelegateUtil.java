/*
 * A static helper that builds a deferred Runnable; the caller posts it. When run, it measures the
 * delegate's bounds in the parent's coordinates, grows them on each side, and installs the result
 * as the parent's touch area.
 */
package se.norrotec.mobil;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * Enlarges the touch area of a view within an ancestor, through the ancestor's TouchDelegate.
 */
public final class TouchDelegateUtil {

	private TouchDelegateUtil() {
	}

	/**
	 * Returns an action to post on parent, so it runs after layout when the sizes are known. It
	 * widens the delegate's bounds by the given amounts (in pixels) and installs them as the
	 * parent's TouchDelegate. A view has only one TouchDelegate, so the last action run wins.
	 * parent must be an ancestor of delegate.
	 */
	public static Runnable getTouchDelegateAction(final View parent, final View delegate,
			final int left, final int top, final int right, final int bottom) {
		return new Runnable() {
			@Override
			public void run() {
				final Rect bounds = new Rect();
				// The drawing rect starts in the delegate's own coordinates; converting it to the
				// parent's makes it usable as the parent's delegate area. For example, a 40x40
				// view at (10,20) grown by 8 on every side gives (2,12)-(58,68).
				delegate.getDrawingRect(bounds);
				((ViewGroup) parent).offsetDescendantRectToMyCoords(delegate, bounds);
				bounds.left -= left;
				bounds.top -= top;
				bounds.right += right;
				bounds.bottom += bottom;
				parent.setTouchDelegate(new TouchDelegate(bounds, delegate));
			}
		};
	}
}
