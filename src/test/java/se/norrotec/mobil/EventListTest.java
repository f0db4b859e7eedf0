/*
 * UI test for the list form of the events tab. It swaps the second tab's configuration to the list
 * controller for the duration of the test. The list shows this month's days that have events, with
 * their events, followed by rows for the next five months. The test opens an event, shows the
 * listed events on a map, and drills into a month. That month's start time, history depth, rows
 * and map products are checked.
 */
package se.norrotec.mobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import host.Host;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Tab;
import se.norrotec.mobil.config.TabConfiguration;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {

    @Test
    public void theEventsTabListsThisMonthsDaysThenMonths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The configuration's tab list is changed in place, so the original calendar tab is kept
        // and put back in the finally block for later tests.
        List<Tab> tabs = TabConfiguration.getConfiguration(app).getTabs();
        Tab calendarTab = tabs.get(1);
        tabs.set(1, new Tab(app, new JSONObject("{\"Title\":\"TITLE_EVENTS\",\"Class\":\"EventsViewController\",\"Icon\":\"calendar.png\"}")));
        try {
            TouristGuide guide = (TouristGuide) Host.start();
            guide.getTabHost().setCurrentTabByTag("Calendar");
            EventActivity events = loaded();

            LocalDate today = LocalDate.now();
            // Today's header and Torch Walk come first. The dated rows for the third and tenth day
            // after today are included only when those days fall in this month; later days are
            // left to the month rows.
            List<String> expected = new ArrayList<String>(List.of("Today", "Torch Walk"));
            DateTimeFormatter day = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault());
            if (today.plusDays(3).getMonth() == today.getMonth()) {
                expected.addAll(List.of(today.plusDays(3).format(day), "Winter Market"));
            }
            if (today.plusDays(10).getMonth() == today.getMonth()) {
                expected.addAll(List.of(today.plusDays(10).format(day), "Ice Concert"));
            }
            // The last five rows are the next five months, named by month and year.
            for (int i = 1; i <= 5; i++) {
                expected.add(today.plusMonths(i).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())));
            }
            assertEquals(expected, rows(events));
            View header = events.getListAdapter().getView(0, null, events.getListView());
            // A day header's background is a gradient from the section start colour to the section
            // end colour.
            assertArrayEquals(new int[] {events.getResources().getColor(R.color.event_section_start_color),
                events.getResources().getColor(R.color.event_section_end_color)}, ((GradientDrawable) header.getBackground()).getColors());

            // Position 0 is the Today header, so position 1 is Torch Walk, whose product id is
            // 303.
            events.getListView().performItemClick(null, 1, 1);
            Intent product = shadowOf(events).getNextStartedActivity();
            assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
            assertEquals(303, product.getIntExtra("productID", -1));

            events.findViewById(R.id.action_title_mapbutton).performClick();
            Intent map = shadowOf(events).getNextStartedActivity();
            assertEquals(ProductMap.class.getName(), map.getComponent().getClassName());
            List<String> shown = new ArrayList<String>();
            for (Product p : (List<Product>) map.getSerializableExtra("products")) {
                shown.add(p.name);
            }
            // The map gets the listed events in list order. Filtering expected by what was shown
            // must give the same list back, so no name outside expected is shown and the order
            // matches.
            assertEquals(expected.stream().filter(shown::contains).toList(), shown);
            ProductMap productMap = Host.startActivity(map);
            // The map's markers carry the same titles in the same order, and the bottom bar stays
            // hidden.
            assertEquals(shown, MapTest.titles(productMap.mapFragment.getMap()));
            assertEquals(View.GONE, productMap.findViewById(R.id.map_bottom_bar).getVisibility());

            // The five month rows end the list, so expected.size() - 5 is the position of next
            // month's row.
            events.getListView().performItemClick(null, expected.size() - 5, 0);
            EventActivity month = loaded();
            LocalDate first = today.plusMonths(1).withDayOfMonth(1);
            // The month view starts at midnight, in the system zone, on the first day of next
            // month. Both sides are compared as Dates so that a failure prints readable times.
            assertEquals(new Date(first.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()),
                new Date(month.getIntent().getLongExtra("startingTime", 0)));
            // Drilling into a month adds a second entry to EventGroup's view history.
            assertEquals(2, EventGroup.group.viewHistorySize());
            List<String> monthRows = rows(month);
            assertEquals(first.format(day), monthRows.get(0));
            // The first Friday of next month is at most 31 + 6 = 37 days ahead, inside Torch
            // Walk's forty-day range, so the month lists it.
            assertTrue(monthRows.contains("Torch Walk"));
            month.findViewById(R.id.action_title_mapbutton).performClick();
            Product walk = ((List<Product>) shadowOf(month).getNextStartedActivity().getSerializableExtra("products"))
                .stream().filter(p -> p.name.equals("Torch Walk")).findFirst().get();
            // The map product keeps the event's coordinates and thumbnail name.
            assertEquals(65.58, walk.latitude, 1e-9);
            assertTrue(walk.thumbnail.endsWith("torchwalk.png"));
        } finally {
            tabs.set(1, calendarTab);
        }
    }

    /** The event list that EventGroup shows, once its download has been shown. */
    static EventActivity loaded() throws Exception {
        EventActivity events = (EventActivity) EventGroup.group.getLocalActivityManager().getActivity("Event");
        Host.await(() -> events.getListAdapter() != null && events.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return events;
    }

    /** The text of each row: day headers, event names and month rows. */
    static List<String> rows(EventActivity events) {
        ListAdapter adapter = events.getListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, events.getListView());
            TextView text = row.findViewById(R.id.event_list_section_header_text);
            // Day headers, event rows and month rows use different layouts, so each row's text is
            // looked for in turn under the three ids.
            text = text != null ? text : row.findViewById(R.id.topcategory_name);
            text = text != null ? text : row.findViewById(R.id.title);
            rows.add(text.getText().toString());
        }
        return rows;
    }
}
