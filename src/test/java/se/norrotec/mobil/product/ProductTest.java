/*
 * Tests the product page and the screens it opens, against the local test server under
 * Robolectric. The static helpers are shared with FavoriteTest: next takes the intent an activity
 * last queued, page flattens the info rows to one '|'-joined string, and tapRow clicks the first
 * row containing a text. townHall walks the Guide tab to Town Hall and waits until its page equals
 * TOWN_HALL, so most tests start from a fully loaded page and follow one row or action to the
 * intent or screen it produces.
 */
package se.norrotec.mobil.product;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norrotec.mobil.GuideTest.guideTab;
import static se.norrotec.mobil.GuideTest.list;

import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.viewpagerindicator.CirclePageIndicator;

import host.Host;
import host.Oriented;
import host.ServerData;
import host.Ui;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import se.norrotec.mobil.DataStorage;
import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Schedule;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    /**
     * The flattened text of Town Hall's page once the server's product has loaded: each view's
     * text followed by '|', in on-screen order. Waiting for an exact match means every row has
     * been filled, not just the name.
     */
    static final String TOWN_HALL = "View map|Town Hall|Main Street 1, 97230 Demo Town|Dates|The old town hall by the square.|"
            + "Contact|Phone|0920-12345|Mobile|070-1234567|Email|info@example.com|Website|http://www.example.com/townhall|"
            + "Related products (2)|";

    /**
     * Returns null when nothing was started. Each call consumes the queued intent, so it is read
     * once per tap.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String page(Activity page) {
        return Ui.text(page.findViewById(R.id.product_info_layout));
    }

    /** Taps the row of the product page that shows the text. */
    static void tapRow(Activity page, String text) {
        // Only direct children are scanned. The first whose text contains the string is clicked,
        // so a text that also occurs in an earlier row picks that earlier row.
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.product_info_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Ui.text(rows.getChildAt(i)).contains(text)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        // Fails with the missing text as the message.
        throw new AssertionError(text);
    }

    /** Town Hall's page, opened from the Guide tab's root, once it shows the server's product. */
    static ProductActivity townHall(Activity tab) throws Exception {
        // From the root, Sights must be tapped first. If Town Hall already shows, the tab is still
        // inside that category, as on a second call after a previous page.
        if (!Ui.rows(list(tab)).contains("Town Hall|")) {
            Ui.click(list(tab), "Sights");
        }
        // The category loads in the background, so the row may appear only later.
        Host.await(() -> Ui.rows(list(tab)).stream().anyMatch(row -> row.contains("Town Hall")));
        Ui.click(list(tab), "Town Hall");
        ProductActivity page = Host.startActivity(next(tab));
        // The page first shows stored data and is then replaced by the server's product, so only
        // an exact match means loading has finished.
        Host.await(() -> page(page).equals(TOWN_HALL));
        return page;
    }

    @Test
    public void productPageShowsTheStoredProductThenTheServersAndClosesOnAnUnknownId() throws Exception {
        Activity tab = guideTab(50L);
        Ui.click(list(tab), "Updates");
        Host.await(() -> Ui.rows(list(tab)).contains("Ice road open|"));
        // Within the block, the replacement turns the server's product array into its gone array,
        // so every product it knew is reported as gone.
        try (ServerData none = ServerData.replace("guide/products.json", "{\"products\":[", "{\"products\":[],\"gone\":[")) {
            // Ski season open still has a stored copy, so its page stays open and shows that copy.
            // Ice road open has none, so its page closes with a toast once the server cannot
            // supply it.
            Ui.click(list(tab), "Ski season open");
            ProductActivity stored = Host.startActivity(next(tab));
            Ui.click(list(tab), "Ice road open");
            ProductActivity unknown = Host.startActivity(next(tab));
            Host.await(unknown::isFinishing);
            assertEquals("Could not fetch results", ShadowToast.getTextOfLatestToast());
            assertFalse(stored.isFinishing());
            assertEquals("View map|Ski season open|Main Street 1, 97230 Demo Town|The slopes are open.|Contact|Phone|0920-12345|"
                    + "Email|info@example.com|", page(stored));
        }
        // Back to the Guide root, so the first townHall call starts by tapping Sights.
        tab.onBackPressed();
        // The first visit shows the server's product; the second the copy stored from it, as the
        // server answers "not modified".
        for (ProductActivity page : asList(townHall(tab), townHall(tab))) {
            ViewGroup gallery = (ViewGroup) page.findViewById(R.id.imageList);
            // Both gallery images must end up shown on each visit, whichever source the product
            // came from.
            Ui.waitFor(() -> gallery.getChildCount() == 2 && gallery.getChildAt(0).isShown() && gallery.getChildAt(1).isShown());
            assertFalse(page.isFinishing());
        }
    }

    @Test
    public void contactDetailsDialMailAndAddToContacts() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        tapRow(page, "Contact");
        Activity contact = Host.startActivity(next(page));
        assertEquals("Address|Main Street 1, 97230 Demo Town|Phone|0920-12345|Mobile|070-1234567|Email|info@example.com|"
                + "Add to contacts|", Ui.text(contact.findViewById(R.id.root_layout)));
        contact.findViewById(R.id.product_contactinfo_details_tel_layout).performClick();
        // Numbers are dialled with the country code in place of the leading zero: 0920-12345
        // becomes +46920-12345.
        assertEquals("tel:+46920-12345", next(contact).getDataString());
        contact.findViewById(R.id.product_contactinfo_details_mob_layout).performClick();
        assertEquals("tel:+4670-1234567", next(contact).getDataString());
        contact.findViewById(R.id.product_contactinfo_details_email_layout).performClick();
        assertArrayEquals(new String[] {"info@example.com"}, next(contact).getStringArrayExtra(Intent.EXTRA_EMAIL));
        Ui.touch(contact.findViewById(R.id.add_to_contacts_label));
        Intent insert = next(contact);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The postal line joins street, town, a region name and postal code with spaces. The comma
        // of the displayed address is gone, and the code moves to the end.
        assertEquals("Town Hall|info@example.com|0920-12345|070-1234567|Main Street 1 Demo Town Norrbotten 97230",
                insert.getStringExtra(Insert.NAME) + "|" + insert.getStringExtra(Insert.EMAIL) + "|"
                + insert.getStringExtra(Insert.PHONE) + "|" + insert.getStringExtra(Insert.SECONDARY_PHONE) + "|"
                + insert.getStringExtra(Insert.POSTAL));

        // Within the block, the postal code 97231 is removed from the served product data.
        try (ServerData noCode = ServerData.replace("guide/products.json", "\"postalcode\":97231,", "")) {
            Activity tab = guideTab(50L);
            Ui.click(list(tab), "Culture");
            Host.await(() -> Ui.rows(list(tab)).contains("Old Church|"));
            Ui.click(list(tab), "Old Church");
            ProductActivity church = Host.startActivity(next(tab));
            Host.await(() -> page(church).contains("Contact"));
            tapRow(church, "Contact");
            Activity details = Host.startActivity(next(church));
            // Without a code, the address row shows only street and town.
            assertTrue(Ui.text(details.findViewById(R.id.root_layout)).startsWith("Address|Church Hill 2, Demo Town|"));
            Ui.touch(details.findViewById(R.id.add_to_contacts_label));
            // The contact insert then ends at the region, with no trailing code.
            assertEquals("Church Hill 2 Demo Town Norrbotten", next(details).getStringExtra(Insert.POSTAL));
        }
    }

    @Test
    public void descriptionInAWebViewWithZoomControls() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        tapRow(page, "The old town hall");
        Activity details = Host.startActivity(next(page));
        WebView web = (WebView) details.findViewById(R.id.product_description_details);
        // The description is loaded as HTML data with a base URL and passed through unchanged.
        assertEquals("The old town hall by the square.", shadowOf(web).getLastLoadDataWithBaseURL().data);
        ZoomControls zoom = (ZoomControls) details.findViewById(R.id.product_description_zoom);
        // The zoom controls stay hidden until the web view is touched.
        assertFalse(zoom.isShown());
        Ui.touch(web);
        assertTrue(zoom.isShown());
        // The second child of ZoomControls is its zoom-in button. One tap must set the text zoom
        // to 150.
        zoom.getChildAt(1).performClick();
        assertEquals(150, web.getSettings().getTextZoom()); // TextSize.LARGER
    }

    @Test
    public void galleryPagesTheImagesWithDotsAndCopyrightFromTheTappedOne() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        ((ViewGroup) page.findViewById(R.id.imageList)).getChildAt(1).performClick();
        Activity gallery = Host.startActivity(next(page));
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(gallery.findViewById(R.id.pageIndicator) instanceof CirclePageIndicator);
        Ui.waitFor(() -> Ui.text(pager).equals("© Photo: Demo Town|© Photo: A. Photographer|"));
    }

    @Test
    public void timetableAddsTheChosenScheduleToTheCalendar() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        tapRow(page, "Dates");
        ProductTimeTableActivity timetable = Host.startActivity(next(page));
        // The schedule's dates are relative to today: from 30 days back to 335 days ahead.
        // Building them the same way keeps the test independent of the run date.
        String from = LocalDate.now().minusDays(30).toString();
        String to = LocalDate.now().plusDays(335).toString();
        assertEquals(asList(from + " - " + to + "|10:00 - 16:00 Monday Tuesday Wednesday Thursday Friday |Main Street 1|"),
                Ui.rows(timetable.getListView()));
        Ui.touch(timetable.findViewById(R.id.product_timetable_label));
        // The dialog lists the schedules. Picking the first must produce a calendar edit intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent event = next(timetable);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Begin combines the from date with the start time, and end combines the to date with the
        // end time, both formatted back from epoch millis.
        assertEquals(Intent.ACTION_EDIT + "|Town Hall|Main Street 1|" + from + " 10:00|" + to + " 16:00",
                event.getAction() + "|" + event.getStringExtra(Events.TITLE) + "|" + event.getStringExtra(Events.EVENT_LOCATION)
                + "|" + time.format(new Date(event.getLongExtra("beginTime", 0))) + "|"
                + time.format(new Date(event.getLongExtra("endTime", 0))));
    }

    @Test
    public void relatedProductsListAndOpen() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        tapRow(page, "Related products");
        RelatedActivity related = Host.startActivity(next(page));
        // The header names the product the related list belongs to.
        assertEquals("Related to Town Hall", ((TextView) related.findViewById(R.id.related_title_text)).getText().toString());
        assertEquals(asList("Harbour View|", "Riverside Cafe|"), Ui.rows(related.getListView()));
        Ui.click(related.getListView(), "Riverside Cafe");
        ProductActivity cafe = Host.startActivity(next(related));
        // The opened page must load the chosen product, shown by its name and the start of its
        // address.
        Host.await(() -> page(cafe).contains("|Riverside Cafe|River Lane 3"));
    }

    @Test
    public void shareSendsNameAndLinkAndTheWebsiteRowOpensTheSite() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        Ui.touch(page.findViewById(R.id.share_product_label));
        Intent send = next(page).getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the product's link on the test server, ending in Town Hall's id 101.
        assertEquals("Town Hall|http://127.0.0.1:18080/products/101",
                send.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
        tapRow(page, "Website");
        Intent site = next(page);
        // The Website row opens the product's site in a VIEW intent.
        assertEquals(Intent.ACTION_VIEW + " http://www.example.com/townhall", site.getAction() + " " + site.getDataString());
    }

    @Test
    public void contactAndTimetableKeepTheirProductWhenTheScreenTurns() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        tapRow(page, "Contact");
        // Oriented.turn recreates the activity as on a rotation. The recreated screen must still
        // find its product rather than finishing.
        Activity contact = Oriented.turn(Oriented.start(next(page))).get();
        assertFalse(contact.isFinishing());
        assertTrue(Ui.text(contact.findViewById(R.id.root_layout)).startsWith("Address|Main Street 1, 97230 Demo Town|Phone|"));
        tapRow(page, "Dates");
        ProductTimeTableActivity timetable = Oriented.turn(Oriented.<ProductTimeTableActivity>start(next(page))).get();
        assertFalse(timetable.isFinishing());
        // After turning, the timetable still lists its single schedule.
        assertEquals(1, timetable.getListAdapter().getCount());
    }

    @Test
    public void timetableAddsAScheduleWithoutFromDateOrEndTime() throws Exception {
        ProductActivity page = townHall(guideTab(50L));
        tapRow(page, "Dates");
        // This changes the cached product the page holds before the timetable starts, so the
        // timetable reads the altered schedule.
        Schedule schedule = ((DataStorage) page.getApplication()).getCachedProduct().schedule.get(0);
        schedule.fromdate = null;
        schedule.totime = null;
        ProductTimeTableActivity timetable = Host.startActivity(next(page));
        Ui.touch(timetable.findViewById(R.id.product_timetable_label));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // With no from date, the dialog item is the to date alone.
        assertEquals(schedule.todate, dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        Intent event = next(timetable);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The event then begins today and ends on the to date. Only the day is compared, since no
        // end time is set.
        assertEquals(LocalDate.now() + " " + schedule.todate, day.format(new Date(event.getLongExtra("beginTime", 0))) + " "
                + day.format(new Date(event.getLongExtra("endTime", 0))));
    }
}
