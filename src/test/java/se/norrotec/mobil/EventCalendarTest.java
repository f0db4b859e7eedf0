/*
 * UI tests for the month calendar of events, run against stub server data extended with one extra
 * category and two extra events on a chosen day. One test taps that day, filters by category,
 * opens an event and moves to the next month. The expected rows and cell marks come from events(),
 * which mirrors the stub schedule relative to today. Helpers find a day's cell in the grid header
 * by computing its id name. EventGroup's activity is fetched again after each reload.
 */
package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import host.Host;
import host.ServerData;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.lanteno.dynapp.statistics.StatsRegister;
import se.norrotec.mobil.beans.Event;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.product.ProductActivity;

@RunWith(RobolectricTestRunner.class)
public class EventCalendarTest {

    /**
     * Every expected date derives from TODAY, so the expectations follow the day the tests run.
     */
    static final LocalDate TODAY = LocalDate.now();
    /** Tomorrow, or today on the month's last day: the day tapped, with two events added here. */
    static final LocalDate DAY = TODAY.plusDays(1).getMonth() == TODAY.getMonth() ? TODAY.plusDays(1) : TODAY;

    @Test
    public void theMonthGridListsTheTappedDayFiltersAndMovesOn() throws Exception {
        // The shared schedule prefix opens a one-day schedulelist on DAY. Each product appends its
        // own start time and closes the schedule, the product and the list.
        String schedule = ",\"schedulelist\":[{\"fromdate\":\"" + DAY + "\",\"todate\":\"" + DAY + "\",\"fromtime\":";
        // While this block runs, the server also has category 31, Music, under category 30. It
        // also has Night Jazz in Music at 21:00 and Dawn Walk in category 30 at 08:00, both on
        // DAY.
        try (ServerData categories = ServerData.replace("guide/categories.json", "\n]}", ",{\"id\":31,\"parent\":30,\"name\":\"Music\"}]}");
                ServerData products = ServerData.replace("guide/products.json", "\n]}",
                        ",{\"id\":391,\"categoryId\":31,\"name\":\"Night Jazz\"" + schedule + "\"21:00\"}]}"
                                + ",{\"id\":392,\"categoryId\":30,\"name\":\"Dawn Walk\"" + schedule + "\"08:00\"}]}]}")) {
            TouristGuide guide = (TouristGuide) Host.start();
            // Category 31 being stored shows that the changed categories have been downloaded
            // before the tab is opened.
            Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 31L) != null);
            guide.getTabHost().setCurrentTabByTag("Calendar");
            EventCalendarActivity calendar = loaded();

            assertEquals(TODAY.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())), title(calendar));
            // The calendar opens on the current month, where going back is disabled.
            assertFalse(calendar.findViewById(R.id.actionbarBack).isEnabled());
            assertMarks(calendar, false);
            List<String> today = events(TODAY, false);
            // A day without events shows a single "No results" row instead of an empty list.
            assertEquals(today.isEmpty() ? List.of("No results") : today, rows(calendar));

            cell(calendar, DAY).performClick();
            // After the tap, the list holds DAY's events in time order. Dawn Walk at 08:00 comes
            // before Night Jazz at 21:00, with Torch Walk at 19:00 between them when DAY is a
            // Friday.
            assertEquals(events(DAY, false), rows(calendar));
            assertTrue(StatsRegister.getInstance(calendar).getAllCollected().getReport(calendar).toString()
                    .matches(".*\\{\"action\":\"view-calendar\",\"parameter\":\"" + DAY + "\".*"));
            // Position 0 of the list view is the month-grid header, so position 1 is the first
            // event, Dawn Walk, whose product id is 392.
            calendar.getListView().performItemClick(null, 1, 1);
            Intent product = shadowOf(calendar).getNextStartedActivity();
            assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
            assertEquals(392, product.getIntExtra("productID", -1));
            assertTrue(product.getBooleanExtra("isEvent", false));

            calendar.findViewById(R.id.filterdialog_button).performClick();
            // With the Music filter, only Night Jazz remains, and DAY is the only marked cell.
            SearchTest.pick("Music");
            calendar = loaded();
            assertEquals("Music", ((TextView) calendar.findViewById(R.id.filterdialog_button)).getText().toString());
            assertMarks(calendar, true);
            assertEquals(List.of("Night Jazz"), rows(calendar));

            // Moving forward shows next month's title, and back becomes enabled there.
            calendar.findViewById(R.id.actionbarForward).performClick();
            calendar = loaded();
            assertEquals(TODAY.plusMonths(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())), title(calendar));
            assertTrue(calendar.findViewById(R.id.actionbarBack).isEnabled());
        }
    }

    /** The calendar that EventGroup shows, once its download has been shown. */
    static EventCalendarActivity loaded() throws Exception {
        // Filtering and moving between months reload this activity, so callers fetch it again
        // instead of keeping the old reference.
        EventCalendarActivity calendar = (EventCalendarActivity) EventGroup.group.getLocalActivityManager().getActivity("Event");
        // The activity is ready once it has a list adapter and its progress layout is hidden.
        Host.await(() -> calendar.getListAdapter() != null && calendar.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        return calendar;
    }

    static String title(EventCalendarActivity calendar) {
        return ((TextView) calendar.findViewById(R.id.action_title_text)).getText().toString();
    }

    /** Every day of this month from today on is marked exactly when it has events. */
    static void assertMarks(EventCalendarActivity calendar, boolean music) {
        // Every day of the current month is checked. Days before TODAY must stay unmarked even
        // when the stub has events on them, such as Torch Walk up to ten days back.
        for (LocalDate date = TODAY.withDayOfMonth(1); date.getMonth() == TODAY.getMonth(); date = date.plusDays(1)) {
            View text = cell(calendar, date).getChildAt(0);
            boolean marked = !date.isBefore(TODAY) && !events(date, music).isEmpty();
            // A marked cell shows as a background on the cell's first child; the date is the
            // failure message.
            assertEquals(date.toString(), marked, text.getBackground() != null);
        }
    }

    static FrameLayout cell(EventCalendarActivity calendar, LocalDate date) {
        // The month grid is the list view's header, taken from the header-wrapping adapter at
        // position 0.
        View header = ((HeaderViewListAdapter) calendar.getListView().getAdapter()).getView(0, null, calendar.getListView());
        // Cells are numbered from 1, with Monday as the first column. If a month starts on a
        // Wednesday (value 3), day 1 is cell 3 ("day03") and day 15 is cell 17 ("day17").
        int index = date.withDayOfMonth(1).getDayOfWeek().getValue() + date.getDayOfMonth() - 1;
        String name = String.format("day%02d", index);
        // The cell id is looked up by its name at runtime, since it is computed.
        return header.findViewById(calendar.getResources().getIdentifier(name, "id", calendar.getPackageName()));
    }

    static List<String> rows(EventCalendarActivity calendar) {
        // getListAdapter gives the event rows without the grid header, so row i here is list
        // position i + 1.
        ListAdapter adapter = calendar.getListAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, calendar.getListView());
            rows.add(((TextView) row.findViewById(R.id.topcategory_name)).getText().toString());
        }
        return rows;
    }

    /** The events of a day in time order, by the stub data and the two events added here. */
    static List<String> events(LocalDate date, boolean music) {
        // The map is keyed by zero-padded "HH:mm", so string order is time order. The five times
        // used are distinct, so no entry overwrites another.
        TreeMap<String, String> events = new TreeMap<String, String>();
        // Under the Music filter, every event but Night Jazz is left out, since only it belongs to
        // category 31.
        if (!music) {
            // Winter Market runs on the third and fourth day after today.
            if (!date.isBefore(TODAY.plusDays(3)) && !date.isAfter(TODAY.plusDays(4))) {
                events.put("10:00", "Winter Market");
            }
            if (date.equals(TODAY.plusDays(10))) {
                events.put("18:00", "Ice Concert");
            }
            // Torch Walk runs on Fridays from ten days back to forty days ahead.
            if (date.getDayOfWeek() == DayOfWeek.FRIDAY && !date.isBefore(TODAY.minusDays(10)) && !date.isAfter(TODAY.plusDays(40))) {
                events.put("19:00", "Torch Walk");
            }
            if (date.equals(DAY)) {
                events.put("08:00", "Dawn Walk");
            }
        }
        if (date.equals(DAY)) {
            events.put("21:00", "Night Jazz");
        }
        return new ArrayList<String>(events.values());
    }

    @Test
    public void aDayListThatGetsEventsShowsThem() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        EventCalendarListAdapter day = new EventCalendarListAdapter(guide, R.layout.event_list_section_header, new ArrayList<Event>(), new Date());
        // With no events, the adapter still reports one row.
        assertEquals(1, day.getCount());
        day.add(new Event(392, "Dawn Walk", "08:00", "Main Square"));
        // Adding an event takes the place of that row rather than adding another, so the count
        // stays 1. Row 0 is then enabled and shows the event's name.
        assertEquals(1, day.getCount());
        assertTrue(day.isEnabled(0));
        assertEquals("Dawn Walk", ((TextView) day.getView(0, null, new FrameLayout(guide)).findViewById(R.id.topcategory_name)).getText().toString());
    }
}
