/*
 * UI tests for the Guide tab's category lists. They cover the root list with a header product,
 * favourites and recently viewed items, drilling from categories to products with a map, and going
 * back. They also cover recreating the guide from saved state and closing the root list's cursors.
 * guideTab starts the app and waits until a chosen category is stored. ServerData blocks change
 * the server's JSON only while they are open. Rows are compared through Ui.rows as strings.
 */
package se.norrotec.mobil;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import host.Host;
import host.Oriented;
import host.ServerData;
import host.Ui;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /** The Guide tab of the started app, once the server's categories are stored. */
    public static Activity guideTab(long category) throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        // The Guide is the tab at index 1.
        guide.getTabHost().setCurrentTab(1);
        // Waiting for a given category lets a test wait for one that its changed server data adds,
        // such as 51.
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), category) != null);
        return guide.getCurrentActivity();
    }

    public static ListView list(Activity tab) {
        return (ListView) tab.findViewById(android.R.id.list);
    }

    @Test
    public void rootListsTopCategoriesFavouriteListsRecentlyViewedAndHeaderProduct() throws Exception {
        // Setting headerProduct to 101 makes the root list start with that product's row.
        try (ServerData header = ServerData.replace("guide/categories.json", "\"headerProduct\":-1", "\"headerProduct\":101")) {
            Activity tab = guideTab(50L);
            Host.await(() -> DBHandler.getInstance().getCategory(tab.getContentResolver(), 0L).headerProduct == 101);
            Ui.click(list(tab), "Sights");
            Ui.click(list(tab), "Town Hall");
            ProductActivity page = Host.startActivity(shadowOf(tab).getNextStartedActivity());
            // The product page is opened and loaded before going back, so the visit appears under
            // "Recently viewed" in the root list.
            Host.await(() -> Ui.text(page.findViewById(R.id.product_info_layout)).contains("Website"));
            tab.onBackPressed();
            Host.idle();
            assertEquals(asList("The old town hall by the square.|", "Sights|", "Food|", "Updates|", "Culture|",
                    "Favourites|", "My favourites|", "Recently viewed|", "Town Hall|"), Ui.rows(list(tab)));
            Ui.click(list(tab), "Town Hall");
            // The recently viewed row opens the same product, id 101.
            assertEquals(101, shadowOf(tab).getNextStartedActivity().getIntExtra("productID", -1));
        }
    }

    @Test
    public void drillDownListsChildrenThenProductsFromDatabaseAndServerWithMapAndBack() throws Exception {
        // Churches, category 51, is added under Culture (50), and every product of category 50 is
        // moved to 51. This leaves Culture with one child and no products of its own.
        try (ServerData child = ServerData.replace("guide/categories.json", "\"name\":\"Culture\"}",
                "\"name\":\"Culture\"},{\"id\":51,\"parent\":50,\"name\":\"Churches\"}");
                ServerData moved = ServerData.replace("guide/products.json", "\"categoryId\":50", "\"categoryId\":51")) {
            Activity tab = guideTab(51L);
            View map = tab.findViewById(R.id.action_title_mapbutton);
            Ui.click(list(tab), "Culture");
            assertEquals(asList("Churches|"), Ui.rows(list(tab)));
            Ui.click(list(tab), "Churches");
            // Products load after the list is shown, so the test waits for the row.
            Host.await(() -> Ui.rows(list(tab)).equals(asList("Old Church|")));
            // The map button is visible on a product list and is hidden again on the category list
            // after going back.
            assertEquals(View.VISIBLE, map.getVisibility());
            map.performClick();
            Intent intent = shadowOf(tab).getNextStartedActivity();
            ProductMap productMap = Host.startActivity(intent);
            assertEquals("Old Church", ((ArrayList<Product>) intent.getSerializableExtra("products")).get(0).name);
            // The map gets the single listed product and shows one marker for it.
            assertEquals(1, productMap.mapFragment.getMap().getMarkers().size());
            tab.onBackPressed();
            Host.idle();
            assertEquals(asList("Churches|"), Ui.rows(list(tab)));
            assertEquals(View.GONE, map.getVisibility());
            tab.onBackPressed();
            Host.idle();
            // Updates: the database holds 401, the server adds 402; a second visit shows them from
            // the database while the server answers "not modified".
            List<String> updates = asList("Ski season open|", "Ice road open|");
            for (int visit = 0; visit < 2; visit++) {
                Ui.click(list(tab), "Updates");
                Host.await(() -> Ui.rows(list(tab)).equals(updates));
                tab.onBackPressed();
                Host.idle();
            }
        }
    }

    @Test
    public void theGuideCreatedAnewFromSavedStateShowsOneList() throws Exception {
        Activity tab = guideTab(50L);
        // The guide activity is started and then recreated from its saved state; the holder must
        // still contain one fragment, not two.
        ActivityController<AttractionActivity> guide = Oriented.turn(Oriented.start(new Intent(tab, AttractionActivity.class)));
        assertEquals(1, ((ViewGroup) guide.get().findViewById(R.id.fragment_holder)).getChildCount());
    }

    @Test
    public void leavingTheRootListAndComingBackClosesItsCursors() throws Exception {
        Activity tab = guideTab(50L);
        // Row 0 of the root adapter is a cursor over the categories, kept to check that it gets
        // closed.
        Cursor categories = (Cursor) list(tab).getAdapter().getItem(0);
        Ui.click(list(tab), "Sights");
        tab.onBackPressed();
        Host.idle();
        // Going down a level and back closes the first cursor, and the refilled root list starts
        // with Sights again.
        assertTrue(categories.isClosed());
        assertEquals("Sights|", Ui.rows(list(tab)).get(0));
    }
}
