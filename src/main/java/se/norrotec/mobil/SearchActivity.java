/*
 * Searches products by text within a category chosen in a filter dialog and lists the results. A
 * search starts from the keyboard's search action or the search button; updateData checks the text
 * and the root category, cancels any running Downloader and starts a new one. When it finishes,
 * the Downloader fills the adapter, records the text in oldSearch and shows the map button only if
 * some result has a latitude. Cancellation and failed queries clear the list and show an error
 * text. Tapping a row opens the product, and the map button opens the located results on a map.
 */
package se.norrotec.mobil;

import android.app.ListActivity;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import se.norrotec.mobil.FilterDialog.CategorySelectedCallback;
import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Tab;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;
import se.norrotec.restful.Restful_query;

public class SearchActivity extends ListActivity implements OnEditorActionListener, CategorySelectedCallback {
	
	private FilterDialog filterDialog;
	
	private Category rootCategory;
	private Category selectedCategory;
	
	private Theme theme;
	
	/**
	 * Text of the last search that displayed results. It is reset to "" on failure and when the
	 * list is cleared, so the same text can be searched again.
	 */
	private String oldSearch = "";
	
	private SearchListAdapter adapter;
	private Downloader dl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.searchactivity);

		float dpi = getResources().getDisplayMetrics().density;
		
		theme = Theme.getInstance(this);

		// The divider is 1 dp converted to pixels; at density 2 it is 2 px high.
		getListView().setDivider(theme.getColorDrawable("tableSeparator", Color.BLACK));
		getListView().setDividerHeight((int) (1 * dpi));
		
		View rootLayout = findViewById(R.id.root_layout);
		View actionBar = findViewById(R.id.action_title_bar);
		TextView actionBarTitle = (TextView) findViewById(R.id.action_title_text);

		rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM));

		actionBar.setBackgroundDrawable(theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM));

		TextView emptyListText = (TextView) findViewById(android.R.id.empty);
		emptyListText.setTextColor(theme.getColor("tableText", Color.BLACK));
		
		actionBarTitle.setText(Tab.getTabTitle(this, "TITLE_SEARCH"));
		View mapButton = findViewById(R.id.action_title_mapbutton);
		View actionBarDivider = findViewById(R.id.action_title_divider);
		
		ArrayList<Product> list = new ArrayList<Product>();
		adapter = new SearchListAdapter(this, R.layout.product_cell, list);
		
		getListView().setAdapter(adapter);
		
		EditText editBox = (EditText) findViewById(R.id.filter_box);
		editBox.setOnEditorActionListener(this);

		// The map controls stay hidden until a search returns at least one product with
		// coordinates.
		mapButton.setVisibility(View.GONE);
		actionBarDivider.setVisibility(View.GONE);
		
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int size = adapter.getCount();
				
				// With an empty list the button does nothing.
				if (size > 0) {
					ArrayList<Product> filteredProducts = new ArrayList<Product>();
					
					for (Product p : adapter.getAll()) {
						// A NaN latitude marks a product without a location. If 5 results include
						// 2 with NaN, only 3 are passed to the map.
						if (!Double.isNaN(p.latitude)) {
							filteredProducts.add(p);
						}
					}

					Intent i = new Intent(getBaseContext(), ProductMap.class);
					i.putExtra("products", filteredProducts);
					startActivity(i);
				}
			}
		});
		
		loadRootCategory();
		
		View filterBoxHolder = findViewById(R.id.filter_box_holder);
		int tintColor = theme.getColor("tint", Color.BLACK);
		
		filterBoxHolder.setBackgroundColor(tintColor);
		
		setUpFilterDialog(tintColor);

	}

	@Override
	public void onBackPressed() {

		// Back does not finish this activity; it switches the hosting tab host to its first tab.
		TabActivity tabAct = (TabActivity) getParent();

		tabAct.getTabHost().setCurrentTab(0);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Reloading on resume lets a later search use the current top category from the database.
		loadRootCategory();
	}
	
	protected void loadRootCategory() {
		
		ArrayList<Category> categories = DBHandler.getInstance().getTopCategories(getContentResolver(), true);
				
		if (categories != null) {
			// The first top category becomes the root. A null list sets rootCategory to null,
			// which updateData reports as a fetch error.
			rootCategory = categories.get(0);
		}
		else {
			rootCategory = null;
		}
	}
	
	private void setUpFilterDialog(int tintColor) {

		// The dialog is owned by the parent activity.
		this.filterDialog = new FilterDialog(getParent(), 0, this);

		findViewById(R.id.filterdialog).setBackgroundColor(tintColor);

		Button filterDialogButton = (Button) findViewById(R.id.filterdialog_button);

		filterDialogButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				filterDialog.show();
			}
		});

	}

	public void searchButtonClick(View view) {
		
		EditText editBox = (EditText) findViewById(R.id.filter_box);
		String searchString = editBox.getText().toString().trim();
		
		hideSoftKeyboard();

		// If the trimmed text equals the last shown search, no query runs; "cafe " after "cafe" is
		// skipped.
		if (!oldSearch.equals(searchString)) {
			updateData(searchString);
		}
	}
	
	private void hideSoftKeyboard() {
		
		EditText editBox = (EditText) findViewById(R.id.filter_box);
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
	}
	
	private void updateData(String searchString) {
		
		TextView emptyListText = (TextView) findViewById(android.R.id.empty);
		View mapButton = findViewById(R.id.action_title_mapbutton);
		View actionBarDivider = findViewById(R.id.action_title_divider);
		
		// Empty text never reaches the server. It clears the list, shows the no-results text and
		// resets oldSearch.
		if ("".equals(searchString)) {
			emptyListText.setText(R.string.no_results);
			mapButton.setVisibility(View.GONE);
			actionBarDivider.setVisibility(View.GONE);
			adapter.clear();
			adapter.notifyDataSetChanged();
			oldSearch = "";
		}
		else if (rootCategory == null) {
			emptyListText.setText(R.string.status_error_fetching_results);
			mapButton.setVisibility(View.GONE);
			actionBarDivider.setVisibility(View.GONE);
			adapter.clear();
			adapter.notifyDataSetChanged();
			oldSearch = "";
		}
		else {
			// Only the newest search may deliver results, so the running task is cancelled first.
			// A fresh task is needed because an AsyncTask instance runs only once.
			if (dl != null) {
				dl.cancel(true);
			}

			dl = new Downloader();
			dl.execute(searchString);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The row position indexes the adapter's current list; the product's id goes to
		// ProductActivity under "productID".
		int productId = adapter.getItem(position).productID;
		
		Intent intent = new Intent().setClass(this, ProductActivity.class);
		intent.putExtra("productID", productId);
		startActivity(intent);
	}
	
	/**
	 * Stops at the first product whose latitude is a number; an empty list gives false.
	 */
	private boolean containsGeoData(ArrayList<Product> list) {
		
		boolean result = false;
		
		for (Product p : list) {
			if (!Double.isNaN(p.latitude)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		
		// A search running at pause is cancelled, and onCancelled then resets oldSearch so the
		// same text can be searched again.
		if (dl != null) {
			dl.cancel(true);
		}
		
		super.onPause();
	}
	
	private class Downloader extends AsyncTask<String, Void, ArrayList<Product>> {
		
		String searchString;
		
		@Override
		protected void onPreExecute() {

			// While the search runs, only the progress view is visible.
			findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
			findViewById(android.R.id.empty).setVisibility(View.GONE);
			getListView().setVisibility(View.GONE);

			findViewById(R.id.action_title_mapbutton).setVisibility(View.GONE);
			findViewById(R.id.action_title_divider).setVisibility(View.GONE);
		}

		@Override
		protected ArrayList<Product> doInBackground(String ...searchStrings) {

			ArrayList<Product> products = null;
						
			// Anything but exactly one argument cancels the task and returns null.
			if (searchStrings.length != 1) {
				cancel(true);
			}
			else {
				searchString = searchStrings[0];

				// The selected category wins over the root. The root is non-null here because
				// updateData checks it before starting the task.
				long catID = rootCategory.id;
				
				if (selectedCategory != null) {
					catID = selectedCategory.id;
				}
				
				Restful_query query = new Restful_query(getBaseContext());
				products = query.querySearch(catID, searchString);
				
				// A null result from the query is turned into a cancellation, so the user sees the
				// error text rather than the no-results text.
				if (products == null) {
					cancel(true);
				}
			}

			return products;
		}

		@Override
		protected void onPostExecute(ArrayList<Product> list) {
			
			TextView emptyListText = (TextView) findViewById(android.R.id.empty);
			View mapButton = findViewById(R.id.action_title_mapbutton);
			View actionBarDivider = findViewById(R.id.action_title_divider);
			
			if (isCancelled()) {
				onCancelled();
			}
			else {
				
				if (list != null) {
					
					// An empty result shows the no-results text and leaves the list hidden. It is
					// still stored and recorded in oldSearch, so the same text is not sent again.
					if (list.size() == 0) {
						emptyListText.setText(R.string.no_results);
						emptyListText.setVisibility(View.VISIBLE);
						
						mapButton.setVisibility(View.GONE);
						actionBarDivider.setVisibility(View.GONE);
					}
					else {
						// The map controls become visible only if containsGeoData finds a located
						// product.
						getListView().setVisibility(View.VISIBLE);
						
						if (containsGeoData(list)) {
							mapButton.setVisibility(View.VISIBLE);
							actionBarDivider.setVisibility(View.VISIBLE);
						}
						
					}
					
					// The adapter takes this list object itself, then redraws and scrolls back to
					// the first row.
					adapter.replace(list);
					adapter.notifyDataSetChanged();
					
					oldSearch = searchString;
					
					getListView().setSelectionFromTop(0, 0);
				}
				else {
					// Here the adapter and oldSearch keep their previous values.
					emptyListText.setText(R.string.no_results);
					emptyListText.setVisibility(View.VISIBLE);
					
					mapButton.setVisibility(View.GONE);
					actionBarDivider.setVisibility(View.GONE);
				}

				findViewById(R.id.progress_layout).setVisibility(View.GONE);
			}
		}
		
		@Override
		protected void onCancelled() {

			// Checks the task held in dl, the most recently started one. When that task is
			// cancelled, the list is cleared and the error text replaces the results.
			if (dl.isCancelled()) {
				oldSearch = "";
				
				findViewById(R.id.progress_layout).setVisibility(View.GONE);

				adapter.clear();

				TextView emptyListText = (TextView) findViewById(android.R.id.empty);
				emptyListText.setVisibility(View.VISIBLE);

				emptyListText.setText(R.string.status_error_fetching_results);
				
				findViewById(R.id.action_title_mapbutton).setVisibility(View.GONE);
				findViewById(R.id.action_title_divider).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		boolean result = false;
		
		// Only the search action is consumed (returns true); other editor actions return false and
		// are left to the default handling.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			
			result = true;
			
			hideSoftKeyboard();
			
			EditText editBox = (EditText) findViewById(R.id.filter_box);
			String searchString = editBox.getText().toString().trim();
			
			if (!oldSearch.equals(searchString)) {
				updateData(searchString);
			}
		}
		
		return result;
	}
	
	@Override
	public void selectedCategory(Category category) {
		
		filterDialog.cancel();
		
		// A null category, or one with the current id, only closes the dialog.
		if (category != null && (selectedCategory == null || category.id != selectedCategory.id)) {
			
			Button filterDialogButton = (Button) findViewById(R.id.filterdialog_button);
			filterDialogButton.setText(category.name);
			
			// Id 0 maps to the root category, so the query uses the root's id.
			if (category.id != 0) {
				selectedCategory = category;
			}
			else {
				selectedCategory = rootCategory;
			}
			
			EditText editBox = (EditText) findViewById(R.id.filter_box);
			String searchString = editBox.getText().toString().trim();
			
			// Bypasses the oldSearch check so the same text is searched again in the new category.
			updateData(searchString);
		}
	}
}
