/*
 * Drives the favourites flow through the UI under Robolectric. A product page opens the
 * add-favourite screen, and the saved lists then appear in the Guide tab's list. A list's own
 * screen opens its products, maps them, shares them, and deletes entries or the whole list. Each
 * step moves between screens by taking the intent the current activity last queued (via next) and
 * starting it with Host, so every step depends on the tap before it having queued the right
 * intent.
 */
package se.norrotec.mobil.product;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norrotec.mobil.GuideTest.guideTab;
import static se.norrotec.mobil.GuideTest.list;
import static se.norrotec.mobil.product.ProductTest.next;
import static se.norrotec.mobil.product.ProductTest.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import host.Host;
import host.Oriented;
import host.Ui;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {

    @Test
    public void favouritesInANewAndAnExistingListShowInTheGuideAndTheirOwnScreen() throws Exception {
        Activity tab = guideTab(50L);
        Ui.click(list(tab), "Sights");
        // Two passes over two products. The first pass creates the list "Trip" in a dialog and
        // saves Town Hall to it. The second finds Trip already offered and saves Harbour View to
        // it, so both end in the same list.
        for (String name : asList("Town Hall", "Harbour View")) {
            Ui.click(list(tab), name);
            ProductActivity page = Host.startActivity(next(tab));
            TextView star = (TextView) page.findViewById(R.id.favoriteStar);
            // The page fills in asynchronously. Waiting for both the name and an empty star proves
            // the product has been shown and is not yet a favourite.
            Host.await(() -> page(page).contains(name) && star.getText().equals("☆"));
            Ui.touch(page.findViewById(R.id.favorite_label));
            AddFavoriteActivity add = Host.startActivity(next(page));
            if (name.equals("Town Hall")) {
                // Only the first pass creates the list. The assertion below then holds on both
                // passes: the default list plus a single Trip row, with no second Trip.
                Ui.touch(add.findViewById(R.id.addFavoriteListLayout));
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((TextView) dialog.findViewById(R.id.favorite_list_title_textView)).setText("Trip");
                dialog.findViewById(R.id.favorite_list_title_Button).performClick();
            }
            ListView lists = (ListView) add.findViewById(R.id.favoriteListsView);
            // Ui.rows renders each row as its texts, each followed by '|'.
            assertEquals(asList("My favourites|", "Trip|"), Ui.rows(lists));
            Ui.click(lists, "Trip");
            // Saving must finish the add screen. The page is then resumed by hand so it rereads
            // its favourite state, and the star must turn filled.
            add.findViewById(R.id.addFavoriteSaveButton).performClick();
            assertTrue(add.isFinishing());
            ShadowInstrumentation.getInstrumentation().callActivityOnResume(page);
            assertEquals("★", star.getText());
        }
        // Back from the category to the Guide root. Idling lets the root reload so the new list
        // shows among its rows.
        tab.onBackPressed();
        Host.idle();
        // Rows 4 to 6 of the root hold the favourites heading and the lists, with Trip following
        // the default list.
        assertEquals(asList("Favourites|", "My favourites|", "Trip|"), Ui.rows(list(tab)).subList(4, 7));
        Ui.click(list(tab), "Trip");
        FavoriteActivity favorites = Host.startActivity(next(tab));
        ListView rows = favorites.getListView();
        // Rows come back ordered by name, not by the order in which they were added.
        assertEquals(asList("Harbour View|", "Town Hall|"), Ui.rows(rows));
        Ui.click(rows, "Town Hall");
        // The row tap must open the product page with Town Hall's id in the productID extra.
        assertEquals(101, next(favorites).getIntExtra("productID", -1));

        Ui.touch(favorites.findViewById(R.id.map_favorite_list_label));
        // The map screen receives the list's products as a serialised ArrayList, in the same name
        // order as the rows.
        ArrayList<Product> onMap = (ArrayList<Product>) next(favorites).getSerializableExtra("products");
        assertEquals("Harbour View Town Hall", onMap.get(0).name + " " + onMap.get(1).name);
        Ui.touch(favorites.findViewById(R.id.share_favorite_list_label));
        // Share wraps the send intent in a chooser, so the real intent sits in EXTRA_INTENT. Its
        // subject is the list name, and its text carries both names and Town Hall's description.
        Intent send = next(favorites).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, send.getStringExtra(Intent.EXTRA_SUBJECT).equals("Trip") && text.contains("Harbour View")
                && text.contains("Town Hall") && text.contains("The old town hall by the square."));

        // Edit mode adds a Delete button to every row.
        favorites.findViewById(R.id.favorite_title_editbutton).performClick();
        assertEquals(asList("Harbour View|Delete|", "Town Hall|Delete|"), Ui.rows(rows));
        // A fresh row view is built from the adapter to reach its delete button. Clicking it
        // removes Harbour View from the adapter at once.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.delete_button).performClick();
        assertEquals(asList("Town Hall|Delete|"), Ui.rows(rows));
        // Waits until the ListView has laid out the one remaining child, since the context menu
        // needs a real child view.
        Ui.waitFor(() -> rows.getChildCount() == 1);
        rows.showContextMenuForChild(rows.getChildAt(0));
        // The first context-menu item deletes the whole list, which must finish the screen.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(favorites.isFinishing());
        Host.idle();
        // With Trip gone, the row after My favourites is Recently viewed again.
        assertEquals(asList("Favourites|", "My favourites|", "Recently viewed|"), Ui.rows(list(tab)).subList(4, 7));
    }

    @Test
    public void aListSharesAsHtmlAndItsScreenClosesItsCursor() throws Exception {
        Activity tab = guideTab(50L);
        ProductActivity page = ProductTest.townHall(tab);
        Ui.touch(page.findViewById(R.id.favorite_label));
        // Saving without picking a list puts Town Hall into My favourites.
        Host.<AddFavoriteActivity>startActivity(next(page)).findViewById(R.id.addFavoriteSaveButton).performClick();
        tab.onBackPressed();
        Host.idle();
        Ui.click(list(tab), "My favourites");
        // A controller rather than a started activity, so the test can drive the lifecycle through
        // to destroy.
        ActivityController<FavoriteActivity> controller = Oriented.start(next(tab));
        FavoriteActivity favorites = controller.get();
        Ui.touch(favorites.findViewById(R.id.share_favorite_list_label));
        // A list shares as HTML: the chooser's inner intent has the type text/html.
        assertEquals("text/html", next(favorites).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The cursor is taken before destroy, because the adapter cannot be asked for it
        // afterwards. Destroying the screen must close it.
        Cursor cursor = ((CursorAdapter) favorites.getListAdapter()).getCursor();
        controller.pause().stop().destroy();
        assertTrue(cursor.isClosed());
    }

    @Test
    public void aListAddedToTheListPickerShowsOnce() throws Exception {
        Activity guide = Host.start();
        // Opens the picker directly with a productID extra, without going through a product page.
        AddFavoriteActivity add = Host.startActivity(new Intent(guide, AddFavoriteActivity.class).putExtra("productID", 101));
        ListView lists = (ListView) add.findViewById(R.id.favoriteListsView);
        se.norrotec.mobil.beans.FavoriteList trip = new se.norrotec.mobil.beans.FavoriteList();
        trip.name = "Trip";
        ((se.norrotec.mobil.FavoriteListListAdapter) lists.getAdapter()).add(trip);
        assertEquals(asList("My favourites|", "Trip|"), Ui.rows(lists));
    }
}
