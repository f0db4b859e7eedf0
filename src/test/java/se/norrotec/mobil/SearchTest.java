/*
 * Checks the Search tab against the local server: free-text and category searches, the list
 * adapter, the product and map intents started from results, and thumbnail download through
 * DrawableManager. Each test starts the guide and waits for category 50 to reach the database,
 * then switches to the Search tab and drives its views. MapTest also uses the static helpers pick
 * and results. They read whatever dialog or list is current rather than holding any state.
 */
package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import host.Host;
import host.ServerData;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;
import se.norrotec.mobil.util.MD5;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void textAndCategoryGiveTheServersMatches() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
        guide.getTabHost().setCurrentTabByTag("Search");
        SearchActivity search = (SearchActivity) guide.getCurrentActivity();
        EditText text = search.findViewById(R.id.filter_box);

        // IME_ACTION_SEARCH submits the query the way the keyboard's search key would.
        text.setText("ice");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // results waits for the progress view to hide, then lists the titles in adapter order.
        assertEquals(List.of("Ice Concert", "Ice road open"), results(search));

        // The filter button opens the category dialog, and picking Events narrows the same query
        // to a single match.
        search.findViewById(R.id.filterdialog_button).performClick();
        pick("Events");
        assertEquals(List.of("Ice Concert"), results(search));

        // Tapping the row opens ProductActivity for product 302. The map button then hands the
        // listed products to ProductMap as a serializable extra.
        search.getListView().performItemClick(null, 0, 0);
        Intent product = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(302, product.getIntExtra("productID", -1));
        search.findViewById(R.id.action_title_mapbutton).performClick();
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductMap.class.getName(), map.getComponent().getClassName());
        assertEquals(302, ((List<Product>) map.getSerializableExtra("products")).get(0).productID);

        // Clearing the text and tapping the filter box's second child empties the results. With no
        // products left, the map button hides.
        text.setText("");
        ((ViewGroup) search.findViewById(R.id.filter_box_holder)).getChildAt(1).performClick();
        assertEquals(0, search.getListView().getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.action_title_mapbutton).getVisibility());

        // An entry that is no JSON: the server cannot answer.
        try (ServerData broken = ServerData.replace("guide/products.json", "\n]}", ",x]}")) {
            text.setText("market");
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Waiting for the progress view also covers the failed request. The empty view then
            // carries the fetch-error text.
            Host.await(() -> search.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
            assertEquals(search.getString(R.string.status_error_fetching_results),
                ((TextView) search.findViewById(android.R.id.empty)).getText().toString());
        }
    }

    /** Taps the category of that name in the category dialog that shows. */
    static void pick(String category) {
        // The dialog just opened is the latest one. The loop has no break, so every row with that
        // name is tapped, and a name that is absent taps nothing.
        FilterDialog filter = (FilterDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < filter.listView.getCount(); i++) {
            if (category.equals(((Category) filter.listView.getItemAtPosition(i)).name)) {
                filter.listView.performItemClick(null, i, i);
            }
        }
    }

    /** The names listed once the search has been shown. */
    static List<String> results(SearchActivity search) throws Exception {
        // Until the progress view hides, the adapter may still hold the previous rows.
        Host.await(() -> search.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        ListAdapter adapter = search.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are inflated through the adapter itself, as the list would do, so that each
            // title can be read.
            names.add(((TextView) adapter.getView(i, null, search.getListView()).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    @Test
    public void anAddedProductShowsOnceAndTheSameTextSearchesAgainAfterAnEmptySearch() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
        guide.getTabHost().setCurrentTabByTag("Search");
        SearchActivity search = (SearchActivity) guide.getCurrentActivity();
        Product added = new Product();
        added.name = "Town Hall";
        ((SearchListAdapter) search.getListView().getAdapter()).add(added);
        assertEquals(List.of("Town Hall"), results(search));

        EditText text = search.findViewById(R.id.filter_box);
        // The second "ice" follows an empty search that shows no rows. The same text must then
        // search again and return its two matches.
        for (String term : List.of("ice", "", "ice")) {
            text.setText(term);
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // The term serves as the assertion message, so a failure names the round that failed.
            assertEquals(term, term.isEmpty() ? List.of() : List.of("Ice Concert", "Ice road open"), results(search));
        }
    }

    @Test
    public void aThumbnailIsFetchedOnceTheServerHasItAndAnInterruptedOneIsNotKept() throws Exception {
        // The copy target. It is absent until the test copies the existing concert image there,
        // and the finally block removes it.
        File image = Host.serverFile("images/concert-new.png");
        // Products now point to concert-new.png, which the server does not have yet.
        try (ServerData renamed = ServerData.replace("guide/products.json", "\"thumbnail\":\"concert.png\"", "\"thumbnail\":\"concert-new.png\"")) {
            TouristGuide guide = (TouristGuide) Host.start();
            Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
            guide.getTabHost().setCurrentTabByTag("Search");
            SearchActivity search = (SearchActivity) guide.getCurrentActivity();
            EditText text = search.findViewById(R.id.filter_box);
            text.setText("concert");
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals(List.of("Ice Concert"), results(search));
            String url = ((Product) search.getListView().getAdapter().getItem(0)).thumbnail;
            DrawableManager images = new DrawableManager(search);
            // The first fetch misses. The second, made after the file appears, must return a
            // bitmap, so an earlier miss is not remembered.
            assertNull(images.fetchDrawable(url)); // not found
            Files.copy(Host.serverFile("images/concert.png").toPath(), image.toPath());
            assertNotNull(((BitmapDrawable) images.fetchDrawable(url)).getBitmap());

            // A server that breaks off after the first bytes of an image.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try (Socket client = server.accept()) {
                        // The request is read first, so the client has finished sending before the
                        // reply starts.
                        client.getInputStream().read(new byte[8192]);
                        // The reply announces a chunk of 0x400, that is 1024, bytes but sends only
                        // four before the socket closes.
                        client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n\u0089PNG".getBytes(StandardCharsets.ISO_8859_1));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }).start();
                String cut = "http://127.0.0.1:" + server.getLocalPort() + "/images/cut.png";
                images.fetchDrawable(cut);
                // The cache file is named by the MD5 of the URL. It must not exist, so a broken
                // download leaves nothing cached.
                assertFalse(new File(search.getCacheDir(), MD5.md5FromString(cut)).exists());
            }
        } finally {
            // Removing the copied image returns the server to its shipped files for the other
            // tests.
            image.delete();
        }
    }
}
