package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import host.Host;
import host.ServerData;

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

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void textAndCategoryGiveTheServersMatches() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
        guide.getTabHost().setCurrentTabByTag("Search");
        SearchActivity search = (SearchActivity) guide.getCurrentActivity();
        EditText text = search.findViewById(R.id.filter_box);

        text.setText("ice");
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Ice Concert", "Ice road open"), results(search));

        search.findViewById(R.id.filterdialog_button).performClick();
        pick("Events");
        assertEquals(List.of("Ice Concert"), results(search));

        search.getListView().performItemClick(null, 0, 0);
        Intent product = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(302, product.getIntExtra("productID", -1));
        search.findViewById(R.id.action_title_mapbutton).performClick();
        Intent map = shadowOf(search).getNextStartedActivity();
        assertEquals(ProductMap.class.getName(), map.getComponent().getClassName());
        assertEquals(302, ((List<Product>) map.getSerializableExtra("products")).get(0).productID);

        text.setText("");
        ((ViewGroup) search.findViewById(R.id.filter_box_holder)).getChildAt(1).performClick();
        assertEquals(0, search.getListView().getAdapter().getCount());
        assertEquals(View.GONE, search.findViewById(R.id.action_title_mapbutton).getVisibility());

        // An entry that is no JSON: the server cannot answer.
        try (ServerData broken = ServerData.replace("guide/products.json", "\n]}", ",x]}")) {
            text.setText("market");
            text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            Host.await(() -> search.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
            assertEquals(search.getString(R.string.status_error_fetching_results),
                ((TextView) search.findViewById(android.R.id.empty)).getText().toString());
        }
    }

    /** Taps the category of that name in the category dialog that shows. */
    static void pick(String category) {
        FilterDialog filter = (FilterDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < filter.listView.getCount(); i++) {
            if (category.equals(((Category) filter.listView.getItemAtPosition(i)).name)) {
                filter.listView.performItemClick(null, i, i);
            }
        }
    }

    /** The names listed once the search has been shown. */
    static List<String> results(SearchActivity search) throws Exception {
        Host.await(() -> search.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
        ListAdapter adapter = search.getListView().getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, search.getListView()).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }
}
