/*
 * Tests DBHandler through the app's content providers, using a real SQLite database under
 * Robolectric. Each test installs the providers through Host, takes the application's
 * ContentResolver and calls the DBHandler singleton to write beans and read them back. Reads see
 * the prebuilt database's shipped categories and products alongside whatever a test inserts.
 */
package se.norrotec.mobil.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;

import host.Host;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Favorite;
import se.norrotec.mobil.beans.FavoriteList;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void thePrebuiltDatabaseIsCopiedOnFirstUseAndHoldsWhatIsWritten() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Once the providers are installed, the prebuilt English database file is in place.
        Host.installProviders();
        ContentResolver resolver = app.getContentResolver();
        assertTrue(app.getDatabasePath("database.db-en").exists());
        assertEquals("All", DBHandler.getInstance().getCategory(resolver, 0L).name);
        // The shipped root category 0, All, has four children.
        assertEquals(4, DBHandler.getInstance().getCategories(resolver, 0L).size());

        Category root = new Category();
        root.id = 0;
        root.parentId = -1;
        root.name = "Everything";
        // The root lists 7 as its only child. Inserting it replaces the shipped root's name and
        // makes Museums its first child.
        root.childIDs.add(7L);
        Category child = new Category();
        child.id = 7;
        child.name = "Museums";
        child.hasProducts = true;
        ArrayList<Category> categories = new ArrayList<Category>();
        categories.add(root);
        categories.add(child);
        DBHandler.getInstance().insertCategories(resolver, categories);

        assertEquals("Everything", DBHandler.getInstance().getCategory(resolver, 0L).name);
        assertEquals("Museums", DBHandler.getInstance().getCategories(resolver, 0L).get(0).name);
        // An id found in neither the shipped data nor the inserted list reads as null, not as an
        // empty category.
        assertEquals(null, DBHandler.getInstance().getCategory(resolver, 10L));
    }

    /**
     * Shared setup: installs the providers, then returns the application's resolver.
     */
    private static ContentResolver resolver() throws Exception {
        Host.installProviders();
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Product product(int id, String name) {
        Product product = new Product();
        product.productID = id;
        product.name = name;
        return product;
    }

    @Test
    public void everyTopCategoryIsReadAndNoRootChildrenReadAsNone() throws Exception {
        ContentResolver resolver = resolver();
        Category all = new Category();
        // Both categories have parent -1, which marks them as top categories; All keeps the
        // default id.
        all.parentId = -1;
        all.name = "All";
        Category region = new Category();
        region.id = 100;
        region.parentId = -1;
        region.name = "Region";
        DBHandler.getInstance().insertCategories(resolver, new ArrayList<Category>(Arrays.asList(all, region)));

        // The top list is read twice, and All must come first.
        assertEquals(2, DBHandler.getInstance().getTopCategories(resolver).size());
        assertEquals("All", DBHandler.getInstance().getTopCategories(resolver).get(0).name);
        // A category with no children reads as null rather than as an empty list.
        assertEquals(null, DBHandler.getInstance().getRootCategories(resolver, 30L));
    }

    @Test
    public void productsAndEventsWithoutImagesKeywordsOrWeekdaysAreStored() throws Exception {
        ContentResolver resolver = resolver();
        Product mill = product(77, "Mill");
        // A null image list, null keywords and null weekdays must all be stored without failing.
        mill.imageList = null;
        mill.keywords = null;
        Schedule opening = new Schedule();
        opening.fromdate = "2026-06-01";
        opening.daysofweek = null;
        mill.schedule.add(opening);

        DBHandler.getInstance().insertProduct(resolver, mill, 77);
        assertEquals("Mill", DBHandler.getInstance().getProductForId(resolver, 77).name);
        assertEquals(1, DBHandler.getInstance().getProductForId(resolver, 77).schedule.size());
        // Events are stored under category 30 with a month key, and read back with the same key.
        DBHandler.getInstance().insertEvents(resolver, new ArrayList<Product>(Arrays.asList(mill)), 30L, "2026-06");
        assertEquals(1, DBHandler.getInstance().getEventProducts(resolver, 30L, "2026-06").get(0).schedule.size());
    }

    @Test
    public void eventsStoredWithoutAMonthReplaceTheOnesBefore() throws Exception {
        ContentResolver resolver = resolver();
        // Both batches go under category 30 with no month. The second replaces the first rather
        // than adding to it, so only Dance is left.
        DBHandler.getInstance().insertEvents(resolver, new ArrayList<Product>(Arrays.asList(product(1, "Fair"))), 30L, null);
        DBHandler.getInstance().insertEvents(resolver, new ArrayList<Product>(Arrays.asList(product(2, "Dance"))), 30L, null);

        ArrayList<Product> events = DBHandler.getInstance().getEventProducts(resolver, 30L, null);
        assertEquals(1, events.size());
        assertEquals("Dance", events.get(0).name);
    }

    @Test
    public void theFavoritesOfANewListBelongToIt() throws Exception {
        ContentResolver resolver = resolver();
        Favorite favorite = new Favorite();
        favorite.productID = 101;
        favorite.name = "Town Hall";
        FavoriteList trip = new FavoriteList();
        trip.name = "Trip";
        trip.list = new ArrayList<Favorite>(Arrays.asList(favorite));
        // The list is inserted together with its favourites. The database assigns its id, which is
        // then looked up by name.
        DBHandler.getInstance().insertFavoriteList(resolver, trip);

        int listID = DBHandler.getInstance().getFavoriteListIdByName(resolver, "Trip");
        assertEquals("Town Hall", DBHandler.getInstance().getFavoriteList(resolver, listID).list.get(0).name);
    }

    @Test
    public void readsCloseTheirCursors() throws Exception {
        ContentResolver resolver = resolver();
        ShadowContentResolver shadow = shadowOf(resolver);
        // An open cursor keeps a content observer registered on its notification URI until it is
        // closed. Equal counts before and after the reads therefore show that every read closed
        // its cursor.
        int summaryCursors = shadow.getContentObservers(DBProductSummary.DBProductSummaries.CONTENT_URI).size();
        int listCursors = shadow.getContentObservers(DBFavoriteList.DBFavoriteLists.CONTENT_URI).size();

        assertEquals("Winter Market", DBHandler.getInstance().getProductSummary(resolver, 301).name);
        // A missing product reads as null, and that read must still close its cursor.
        assertEquals(null, DBHandler.getInstance().getProductSummary(resolver, 999));
        assertEquals("Winter Market", DBHandler.getInstance().getProductForId(resolver, 301).name);
        assertEquals("", DBHandler.getInstance().getThumbnailUrl(resolver, 301));
        // The default favourite list is present in the prebuilt data.
        int listID = DBHandler.getInstance().getFavoriteListIdByName(resolver, FavoriteList.TITLE_DEFAULT_LIST);
        assertEquals(FavoriteList.TITLE_DEFAULT_LIST, DBHandler.getInstance().getFavoriteList(resolver, listID).name);

        assertEquals(summaryCursors, shadow.getContentObservers(DBProductSummary.DBProductSummaries.CONTENT_URI).size());
        assertEquals(listCursors, shadow.getContentObservers(DBFavoriteList.DBFavoriteLists.CONTENT_URI).size());
    }
}
