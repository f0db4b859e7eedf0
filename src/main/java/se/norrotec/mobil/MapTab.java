/*
 * Shows products of one category as map markers and lets the user pick the category from a filter
 * dialog that onStart opens while none is chosen. Picking a category starts GetOfflineProducts,
 * which queries with the flag set, draws the markers, then starts UpdateProducts to query again
 * without the flag and redraw. The two task fields, dl and updateProducts, are replaced on each
 * run, and a running task is cancelled before its field is reassigned. A productID extra switches
 * the screen to a single product: getCenter loads it, the follow controls are hidden, and back
 * behaves normally instead of changing tabs.
 */
package se.norrotec.mobil;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Tab;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.map.CenterMapDialog;
import se.norrotec.restful.Restful_query;

public class MapTab extends AbstractMapActivity implements FilterDialog.CategorySelectedCallback, CenterMapDialog.CenterMapDialogListener {

	private static final String TAG = MapTab.class.getSimpleName();

	/**
	 * Created once in onCreate and reused; its callback is selectedCategory.
	 */
	private FilterDialog filterDialog;	
	private Category selectedCategory = null;
	private Category rootCategory;
	private UpdateProducts updateProducts;
	private GetOfflineProducts dl;
	private Button filterDialogButton;
	
	private Dialog centerMapDialog;

	/**
	 * Set only by getCenter when the intent carries a productID, and used to tell the
	 * single-product mode from the tab mode.
	 */
	private Product product;
	
	private View progress;
	
	@Override
	protected LatLng getCenter() {

		Intent intent = getIntent();
		LatLng center;
		
		// -1 is the default for a missing key, so only a real id loads the product. The product is
		// read again from the database on every call, including each time centerOnDestination
		// runs.
		if (intent.getExtras() != null && intent.getExtras().getInt("productID", -1) != -1) {
			product = DBHandler.getInstance().getProductForId(getContentResolver(), intent.getExtras().getInt("productID", -1));
			center = new LatLng(product.latitude, product.longitude);
		}
		else {
			center = super.getCenter();
		}
		
		return center;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.maptab);

		super.init();

		Theme theme = Theme.getInstance(this);

		applyTheme(theme);

		progress = findViewById(R.id.progress_layout);

		TextView actionBarTitle = (TextView)findViewById(R.id.action_title_text);

		actionBarTitle.setText(Tab.getTabTitle(this, "TITLE_NEARBY"));

		dl = new GetOfflineProducts();

		loadRootCategory();

		setUpFilterDialog(theme.getColor("tint", Color.BLACK));
		
		centerMapDialog = CenterMapDialog.createDialog(this, this);

		Intent intent = getIntent();

		// Same productID test as getCenter: in single-product mode the follow button and its
		// divider are hidden.
		if (intent.getExtras() != null && intent.getExtras().getInt("productID", -1) != -1){
			findViewById(R.id.follow_title_divider).setVisibility(View.GONE);
			findViewById(R.id.follow).setVisibility(View.GONE);
		} 

	}

	@Override
	public void onStart() {

		super.onStart();

		// The dialog reopens on every start until a category has been picked.
		if (selectedCategory == null) {
			filterDialog.show();
		}

		// Reloaded on each start so a later pick of id 0 uses the current root category.
		loadRootCategory();

	}

	protected void loadRootCategory() {

		ArrayList<Category> categories = DBHandler.getInstance().getTopCategories(getContentResolver(), true);

		if (categories != null) {
			// The first top category is the root; a null list leaves rootCategory null.
			rootCategory = categories.get(0);
		}
		else {
			rootCategory = null;
		}
	}

	private void setUpFilterDialog(int tintColor) {

		// Until product is set, the dialog is owned by the parent activity; afterwards it is owned
		// by this activity.
		this.filterDialog = new FilterDialog(product != null ? this : getParent(), 0, this);
		
		findViewById(R.id.filterdialog).setBackgroundColor(tintColor);

		filterDialogButton = (Button) findViewById(R.id.filterdialog_button);

		filterDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filterDialog.show();
			}
		});

	}

	@Override
	public void onBackPressed() {

		if (product != null) {
			super.onBackPressed();
		}
		else {
			// In tab mode, back switches the hosting tab host to its first tab instead of
			// finishing this activity.
			TabActivity tabAct = (TabActivity)getParent();

			tabAct.getTabHost().setCurrentTab(0);
		}
	}
	
	public void onCenterClick(View view) {
		centerMapDialog.show();
	}

	@Override
	public void centerOnUser() {
		
		// Does nothing until the inherited connection flag is set and a location has been
		// received.
		if (connected && lastLocation != null){
			LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, getUserZoom());
			GoogleMap map = mapFragment.getMap();

			map.animateCamera(update);
		}
	}

	@Override
	public void centerOnDestination() {
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(getCenter(), getDefaultZoomLevel());
		GoogleMap map = mapFragment.getMap();
		
		map.animateCamera(update);
	}
	
	@Override
	public void selectedCategory(Category category) {

		filterDialog.cancel();

		// A null category or one with the same id as the current one only closes the dialog; no
		// new query runs.
		if (category != null && (selectedCategory == null || category.id != selectedCategory.id)) {

			filterDialogButton.setText(category.name);

			selectedCategory = category;
			// The old download is cancelled, and a new task is built because an AsyncTask instance
			// runs only once.
			dl.cancel(true);

			dl = new GetOfflineProducts();

			// Id 0 is not queried itself; the root category's id is sent in its place.
			if (selectedCategory.id != 0) {
				dl.execute(selectedCategory.id);
			}
			else {
				dl.execute(rootCategory.id);
			}
		}
	}

	private class GetOfflineProducts extends AsyncTask<Long, Void, List<Product>> {

		long category;

		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override   
		protected List<Product> doInBackground(Long... ids) {

			// Kept so onPostExecute can pass the same id to the refresh task.
			category = ids[0];

			Restful_query query = new Restful_query(getBaseContext());

			return query.queryProducts(category, true);
		}

		@Override
		protected void onPostExecute(List<Product> products) {

			if (isCancelled()) {
				progress.setVisibility(View.GONE); // Hide the progress view manually for a cancelled task.
			}
			else {
				displayMarkers(products);

				progress.setVisibility(View.GONE);

				// An earlier refresh is cancelled so that it cannot redraw markers for an older
				// category.
				if (updateProducts != null) {
					updateProducts.cancel(true);
				}

				updateProducts = new UpdateProducts(); // Now update from the server in background.
				updateProducts.execute(category);
			}
		}

		@Override
		protected void onCancelled() {

			/*
			 * If the downloader has been cancelled, hide the progress view.
			 */
			if (dl.isCancelled()) {
				progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs the query without the flag and redraws the markers from its result; a failed query
	 * leaves them as they are.
	 */
	private class UpdateProducts extends AsyncTask<Long, Void, List<Product>> {

		long category;
		
		@Override
		protected List<Product> doInBackground(Long... ids) {
			
			category = ids[0];
			
			Restful_query query = new Restful_query(getBaseContext());
			return query.queryProducts(category);
		}
		
		@Override
		protected void onPostExecute(List<Product> products) {
			if (products != null) {
				displayMarkers(products);
			}
		}
	}
}
