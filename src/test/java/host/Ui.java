/*
 * Reads views as visible text and drives them with item clicks, touches and timed looper steps.
 * text() flattens a view tree depth first. rows() renders each adapter position through text(),
 * and click() picks a row by that text. Each action idles the main looper, so its effects are
 * visible to the next check.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads and taps views as a user would see and touch them. */
public final class Ui {

    private Ui() {
    }

    /** The texts of a view and the views in it that are not GONE, joined by "|". */
    public static String text(View view) {
        // Anything that is not VISIBLE, including INVISIBLE, yields an empty string and hides its
        // whole subtree.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text is followed by '|'. For example, a row with the texts "A" and
            // "B" gives "A|B|".
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The text of each row of the list, as its adapter draws it. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // No convertView is passed, so every position is built fresh, including rows that
            // would be scrolled out of sight.
            rows.add(text(adapter.getView(i, null, list)));
        }
        return rows;
    }

    /** Taps the first row whose text holds the given text. */
    public static void click(ListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // Passes the matched position and the adapter's id for it, the same values the
                // list's item click listener would get from a real tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No row " + text + " in " + rows);
    }

    /** Presses and releases the view, as a finger does. */
    public static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events use the same time stamp and the point (1,1), so the gesture is a tap
            // near the view's top-left corner.
            MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        Host.idle();
    }

    /** Lets time pass on the main looper (delayed work such as image loading runs) until the condition holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms and advances the looper clock by 100 ms. The check fails on the
        // 302nd failing check, after 301 steps, which is about 30 s of looper time.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 300) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
