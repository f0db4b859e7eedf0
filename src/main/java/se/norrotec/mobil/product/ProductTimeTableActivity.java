/*
 * Lists a product's timetable through ProductTimeTableAdapter. The product comes from
 * DataStorage's product cache on a fresh start, or from saved state after recreation, and it is
 * written back to the Bundle in onSaveInstanceState. A label in the bottom bar, with an enlarged
 * touch area, opens a dialog listing the product's relevant schedules as date ranges. Choosing one
 * builds begin and end times from that schedule's dates and times and opens the calendar's event
 * editor prefilled with the product's name, street and description.
 */
package se.norrotec.mobil.product;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import se.norrotec.mobil.DataStorage;
import se.norrotec.mobil.R;
import se.norrotec.mobil.TouchDelegateUtil;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.config.Theme;

public class ProductTimeTableActivity extends ListActivity {

    private View rootLayout;
    private GradientDrawable backgroundGradient;
    /**
     * The activity itself, used as the dialog builder's context.
     */
    private Context context = this;
    private Product product;
    private TextView addToCalendarLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.product_timetable);

        rootLayout = findViewById(R.id.root_layout);

        Theme theme = Theme.getInstance(this);

        rootLayout = findViewById(R.id.root_layout);

        backgroundGradient = theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM);

        final GradientDrawable actionBarGradient = theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM);

        findViewById(R.id.product_bottom_bar).setBackgroundDrawable(actionBarGradient);
        addToCalendarLabel = (TextView) findViewById(R.id.product_timetable_label);
        addToCalendarLabel.setOnTouchListener(addToCalanderTouchListener);

        View parent = findViewById(R.id.product_bottom_bar);
        // Posted so the bottom bar is laid out before the label's touch area is widened by 50 on
        // each side.
        parent.post(TouchDelegateUtil.getTouchDelegateAction(parent, addToCalendarLabel, 50, 50, 50, 50));

        rootLayout.setBackgroundDrawable(backgroundGradient);
        DataStorage dataStorage = ((DataStorage) getApplicationContext());
        // The cache is cleared below whether or not a product was found. A later launch without
        // caching a product again finishes immediately; a recreated screen takes the product from
        // its saved state.
        product = savedInstanceState != null ? (Product) savedInstanceState.getSerializable("product")
                : dataStorage.getInstance().getCachedProduct();
        if (product != null) {
            setListAdapter(new ProductTimeTableAdapter(this, product));
        } else {
            finish();
        }
        ((DataStorage) getApplicationContext()).getInstance().clearProductCache();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate clears the cache, so a recreated screen can get its product back only from this
        // Bundle.
        outState.putSerializable("product", product);
    }

    /**
     * Same press-glow pattern as a button: the shadow is shown on down and cleared on up, cancel
     * or outside, and the action runs on ACTION_UP. Returning true keeps the rest of the gesture
     * coming to this listener.
     */
    private OnTouchListener addToCalanderTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                addToCalendarLabel.setShadowLayer(5, 0, 0, Color.WHITE);
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                addtocalendar(v);
            }

            if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_OUTSIDE) {
                addToCalendarLabel.setShadowLayer(0, 0, 0, Color.WHITE);
            }
            return true;
        }
    };

    public void addtocalendar(View target) {
        // Labels are built in list order, so the index the dialog reports picks the matching
        // schedule.
        final ArrayList<Schedule> schedules = product.getRelevantSchedule();

        CharSequence[] dates = new CharSequence[schedules.size()];
        int i = 0;
        for (Schedule schedule : schedules) {
            // Label rules: from "A" to "B" gives "A - B", equal dates give just "A", only a
            // to-date gives "B", and neither gives an empty label.
            String date = "";

            if ((schedule.fromdate != null) && (schedule.fromdate.length() > 0)) {
                date += schedule.fromdate;
            }

            if ((schedule.fromdate != null) && (schedule.fromdate.length() > 0) && (schedule.todate != null)
                    && (schedule.todate.length() > 0)) {
                if (!schedule.fromdate.equals(schedule.todate)) {
                    date += " - ";
                }
            }

            if ((schedule.todate != null) && (schedule.todate.length() > 0)) {
                if (!schedule.todate.equals(schedule.fromdate)) {
                    date += schedule.todate;
                }
            }

            dates[i++] = date;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.product_timetable_addtocalendar));
        builder.setItems(dates, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Both calendars start at the current time. Fields a schedule doesn't supply keep
                // their current values; for example, with no totime the end keeps the current hour
                // and minute.
                Calendar start_cal = Calendar.getInstance();
                Calendar end_cal = Calendar.getInstance();

                String[] fromTime = null;
                String[] toTime = null;

                // Times are split on ":" into hour and minute; "18:30" sets hour 18 and minute 30.
                if (schedules.get(id).fromtime.length() > 0) {
                    fromTime = schedules.get(id).fromtime.split(":");
                }

                if (schedules.get(id).totime != null && schedules.get(id).totime.length() > 0) {
                    toTime = schedules.get(id).totime.split(":");
                }

                if (schedules.get(id).fromtime.length() > 0) {
                    start_cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fromTime[0]));
                    start_cal.set(Calendar.MINUTE, Integer.parseInt(fromTime[1]));
                }

                if (toTime != null) {
                    end_cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(toTime[0]));
                    end_cal.set(Calendar.MINUTE, Integer.parseInt(toTime[1]));
                }

                if (schedules.get(id).fromdate != null && schedules.get(id).fromdate.length() > 0) {
                    // Dates are split on "-" as year, month, day. The month has 1 subtracted
                    // because Calendar months count from zero, so a month part of 3 becomes MARCH.
                    String[] fromdate = schedules.get(id).fromdate.split("-");

                    if (fromdate.length > 0) {
                        start_cal.set(Calendar.YEAR, Integer.parseInt(fromdate[0]));
                        start_cal.set(Calendar.MONTH, Integer.parseInt(fromdate[1]) - 1);
                        start_cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fromdate[2]));
                    }
                }

                if (schedules.get(id).todate != null && schedules.get(id).todate.length() > 0) {
                    String[] todate = schedules.get(id).todate.split("-");

                    if (todate.length > 0) {
                        end_cal.set(Calendar.YEAR, Integer.parseInt(todate[0]));
                        end_cal.set(Calendar.MONTH, Integer.parseInt(todate[1]) - 1);
                        end_cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(todate[2]));
                    }
                }

                // ACTION_EDIT with the event item type opens a calendar event editor, prefilled
                // from these extras.
                final Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(Events.EVENT_LOCATION, product.street);
                intent.putExtra(Events.TITLE, product.name);
                intent.putExtra(Events.DESCRIPTION, product.description);
                intent.putExtra(Events.ALL_DAY, false);

                // These keys are the values of CalendarContract's EXTRA_EVENT_BEGIN_TIME and
                // EXTRA_EVENT_END_TIME, given in epoch milliseconds.
                intent.putExtra("beginTime", start_cal.getTimeInMillis());
                intent.putExtra("endTime", end_cal.getTimeInMillis());

                startActivity(intent);
            }
        });

        builder.show();
    }
}
