/*
 * Shows a list of categories and products that the user can browse. With no arguments it builds a
 * home list from database cursors, merged in a CustomAdapter: top-level categories, favorite lists
 * and recently viewed history. With arguments it shows either the subcategories of the given
 * category ID or, when hasProducts is set, products loaded in the background by DownloadProducts.
 * Tapping a category pushes a new instance of this fragment, with ID, hasProducts and title
 * arguments, onto the back stack. Products, favorite lists and history entries open their own
 * activities. Cursors are opened in onStart, released from activity management in onPause and
 * closed in onStop.
 */
package se.norrotec.mobil;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.config.Tab;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.CategoryListAdapter;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.database.HistoryListAdapter;
import se.norrotec.mobil.database.ProductListAdapter;
import se.norrotec.mobil.product.FavoriteActivity;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;
import se.norrotec.restful.Restful_query;
import se.lanteno.dynapp.statistics.StatsRegister;

public class AttractionListFragment extends ListFragment {
	// Key-value for statistics
	public static final String VIEW_CATEGORY = "view-category";

	/**
	 * Running background product download, kept so that fetchProducts or onStop can cancel it
	 * before it updates the list.
	 */
	private DownloadProducts dwp;
	private DBHandler dbHandler;


	/**
	 * Text color from the theme's "tint" entry, set by theme() in onActivityCreated before
	 * setupHeader uses it in onStart.
	 */
	private int tintColor;
	/**
	 * Replaced on every onStart by the fetch methods, then released from activity management in
	 * onPause and closed in onStop.
	 */
	private Cursor recentlyViewedCursor, categoriesCursor, favoriteListsCursor;

	private CategoryListAdapter categoryListAdapter;
	private se.norrotec.mobil.database.FavoriteListListAdapter favoriteListListAdapter;
	private HistoryListAdapter historyListAdapter;

	/**
	 * Built only for the root instance, the one with no arguments; category and product lists set
	 * their adapter directly.
	 */
	private CustomAdapter customAdapter = null;

	// Used when we switch to the mapview
	private ArrayList<Product> productsCache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		dbHandler = DBHandler.getInstance();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// theme() reaches getListView() and the activity's action bar, which exist by this
		// callback.
		theme();
		// Clears any adapter left over; onStart sets the one that matches this fragment's
		// arguments.
		setListAdapter(null);
	}


	@Override
	public void onResume() {
		super.onResume();
		/**
		 * Set the title in the actionbar
		 */
		TextView actionBarTitle = (TextView) (getActivity()
				.findViewById(R.id.action_title_text));
		Bundle extra = getArguments();

		// onListItemClick sets the title argument from the tapped category's name; the root
		// instance has none and falls back to the categories tab title.
		if (extra != null && extra.getString("title") != null) {
			actionBarTitle.setText(extra.getString("title"));
		} else {
			actionBarTitle.setText(Tab.getTabTitle(getActivity(), "TITLE_CATEGORIES"));
		}

	}



	@Override
	public void onStart() {
		super.onStart();
		Bundle extra = getArguments();
		// No arguments means the root list, built from category 0 and the three merged sections.
		if (extra == null) {
			Category category = DBHandler.getInstance().getCategory(
					getActivity().getContentResolver(), 0L);
			// The header-count check keeps a second header from being added when onStart runs
			// again on the same ListView.
			if (category != null && category.headerProduct > -1
					&& getListView().getHeaderViewsCount() == 0)
				setupHeader(category.headerProduct);

			fetchCategories(0);
			fetchFavoriteLists();
			fetchRecentlyViewed();

			// Rebuilt on each start because the fetch calls above have just replaced the cursors
			// and their adapters.
			customAdapter = new CustomAdapter(getActivity().getApplicationContext());
			// The order of sections fixes list positions: categories come first with no header
			// row, then favorites and history, each after a header row.
			customAdapter.addSection("Categories", categoryListAdapter);
			customAdapter.addSection(getString(R.string.title_favorites), favoriteListListAdapter);
			customAdapter.addSection(getString(R.string.title_recently_viewed), historyListAdapter);

			setListAdapter(customAdapter);
		} else {
			
			// A missing ID reads as 0, the root category, and fetchProducts ignores that ID.
			long id = extra.getLong("ID", 0);
			Category category = DBHandler.getInstance().getCategory(getActivity().getContentResolver(), id);
			
			if(category != null && category.headerProduct > -1 && getListView().getHeaderViewsCount() == 0)
				setupHeader(category.headerProduct);

			long catId = extra.getLong("ID", 0);

			// hasProducts comes from the tapped category and chooses between a background product
			// download and a local subcategory cursor.
			if (extra.getBoolean("hasProducts", false))
				fetchProducts(catId);
			else {
				fetchCategories(catId);
				setListAdapter(categoryListAdapter);
			}
			
			// Each start of a category view is logged with the ID as text, so ID 42 is recorded as
			// "42".
			StatsRegister.getInstance(getActivity()).registerActionNow(VIEW_CATEGORY, catId + "");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// onStart opens new cursors on the way back, so the ones that onPause stopped managing are
		// closed here.
		if(categoriesCursor != null)
			categoriesCursor.close();
		if(favoriteListsCursor != null)
			favoriteListsCursor.close();
		if(recentlyViewedCursor != null)
			recentlyViewedCursor.close();
		// enableMapButton shows the map button and divider in the activity's action bar, so they
		// are hidden when this fragment stops.
		getActivity().findViewById(R.id.action_title_mapbutton).setVisibility(View.GONE);
		getActivity().findViewById(R.id.action_title_divider).setVisibility(View.GONE);

		// A download still running is cancelled, so it cannot update the list after the fragment
		// stops.
		if (dwp != null) {
			dwp.cancel(true);

			// Progress bar
			getActivity().findViewById(R.id.progress_layout).setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// These undo the startManagingCursor calls in the fetch methods. onStart opens new cursors
		// anyway, and onStop closes these.
		if(categoriesCursor != null)
			getActivity().stopManagingCursor(categoriesCursor);
		if(favoriteListsCursor != null)
			getActivity().stopManagingCursor(favoriteListsCursor);
		if(recentlyViewedCursor != null)
			getActivity().stopManagingCursor(recentlyViewedCursor);
	}

	/**
	 * Applies theme colors: list dividers in the "tableSeparator" color and a top-to-bottom
	 * gradient behind the action bar. Missing entries fall back to black or white.
	 */
	private void theme() {
		View actionBar = getActivity().findViewById(R.id.action_title_bar);
		Theme theme = Theme.getInstance(getActivity());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dpi = metrics.density;

		tintColor = theme.getColor("tint", Color.BLACK);

		ColorDrawable dw = new ColorDrawable(theme.getColor("tableSeparator", Color.BLACK));
		getListView().setDivider(dw);
		// Density turns 1 dp into pixels, so density 2.0 gives a 2-pixel divider; the int cast
		// truncates, so 1.5 gives 1.
		getListView().setDividerHeight((int) (1 * dpi));

		// Custom action bar
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { theme.getColor("barGradientStart", Color.WHITE),
						theme.getColor("barGradientEnd", Color.WHITE) });

		actionBar.setBackgroundDrawable(shape);


		dbHandler = DBHandler.getInstance();
	}
	
	/**
	 * Loads a category's products in two passes through Restful_query and publishes each result to
	 * the UI thread. The first pass uses the OFFLINE fetch state and the second ONLYCHANGES.
	 * onProgressUpdate shows each non-null result.
	 */
	private class DownloadProducts extends AsyncTask<Long, ArrayList<Product>, Void> {

		/**
		 * onProgressUpdate reads this to tell the second pass from the first, so it is switched
		 * before the second query.
		 */
		private Restful_query.State currentState = Restful_query.State.OFFLINE;

		@Override
		protected void onPreExecute() {

			// Progress bar
			setEmptyText("");
			// The list stays hidden behind the activity's progress layout until a result arrives
			// or the task ends.
			getListView().setVisibility(View.GONE);
			getActivity().findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Long... catIDs) {
			// Only catIDs[0] is read; fetchProducts passes exactly one ID.
			Restful_query restQuery = new Restful_query(getActivity().getApplicationContext());
			restQuery.setFetchState(currentState);

			ArrayList<Product> products = restQuery
					.queryProducts(catIDs[0]);
			this.publishProgress(products);

			// Fetch the products again, this time only the changes
			restQuery.setFetchState(currentState = Restful_query.State.ONLYCHANGES);
			products = restQuery.queryProducts(catIDs[0]);
			this.publishProgress(products);

			return null;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(ArrayList<Product>... products) {
			super.onProgressUpdate(products);

			// The fragment may be detached while the download runs, and without an activity there
			// are no views to update.
			if (getActivity() == null)
				return;

			// Run when the second try presents no change
			if (currentState == Restful_query.State.ONLYCHANGES && products[0] == null)
				return;

			// A null first result or a cancelled task only makes the list visible again and keeps
			// the current adapter.
			if (products[0] == null || isCancelled()) {
				try {
					// Progress bar
					getActivity().findViewById(R.id.progress_layout)
							.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				} catch (Exception e) {}

				return;
			}

			// Each shown pass replaces the adapter, so a non-null ONLYCHANGES result takes the
			// place of the first list.
			AttractionListFragment.this.setListAdapter(new ProductListAdapter(getActivity(),
					R.layout.title_listrow, products[0]));

			getListView().setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.progress_layout).setVisibility(View.GONE);
			// The map button reads this field when tapped, so it always opens the latest list
			// shown.
			productsCache = products[0];

			// Iterate through all products and check whether the map should be
			// enabled or not
			for (Product product : products[0])
				if (!Double.isNaN(product.latitude) && !Double.isNaN(product.longitude)
						&& product.latitude > 0 && product.longitude > 0) {
					// Enable the map
					enableMapButton();
					break;
				}

			// Product latitude and longitude are read below only if both are set and strictly
			// positive; a product at latitude 0 or with a negative coordinate does not count, and
			// one qualifying product is enough to enable the map.
			super.onProgressUpdate(products);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Set only once both passes are done, so "no results" appears only when the task ends
			// with an empty list.
			setEmptyText(getString(R.string.no_results));
			try {
				//Progress bar
				getActivity().findViewById(R.id.progress_layout).setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			} catch (Exception e) {}
		}
	}

	

	/**
	 * Category 0 never downloads; otherwise any earlier download is cancelled before a new one
	 * starts.
	 */
	private void fetchProducts(long catID) {
		// Only execute for valid categories
		if (catID != 0) {
			if (dwp != null) {
				dwp.cancel(true);
			}
			dwp = new DownloadProducts();
			dwp.execute(catID);
		}
	}

	/**
	 * Adds a list header for the category's header product: its description in the tint color and,
	 * if it has images, the first one loaded by Picasso into a 90 dp square. If the image fails to
	 * load, its view is hidden.
	 */
	private void setupHeader(int headerProduct) {
		Product product = DBHandler.getInstance().getProductForId(
				getActivity().getContentResolver(), headerProduct);
		if (product != null) {
			// Inflate the header so that we have access to its elements
			ListView list = (ListView) getActivity().findViewById(android.R.id.list);

			// Inflating with the list as parent, but not attaching to it, gives the header list
			// layout params; it is added as a non-selectable header at the end.
			View header = getActivity().getLayoutInflater().inflate(R.layout.header_product_layout,
					list, false);

			FrameLayout imageContainer = ((FrameLayout) header
					.findViewById(R.id.headerProductImageContainer));


			TextView descriptionTextView = ((TextView) header
					.findViewById(R.id.headerProductDescription));
			descriptionTextView.setTextColor(tintColor);
			descriptionTextView.setText(product.description);


			if (product.imageList != null && product.imageList.size() > 0) {
				// Add the image
				final ImageView imageView = new ImageView(getActivity());

				final float scale = getActivity().getResources().getDisplayMetrics().density;
				// 90 dp in pixels, for example 90 × 1.5 density = 135 pixels.
				int dpInPix = (int) (90 * scale);
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						dpInPix, dpInPix);
				llp.gravity = Gravity.CENTER;

				imageView.setLayoutParams(llp);
				imageContainer.addView(imageView);

				Picasso.with(getActivity()).load(product.imageList.get(0)).into(imageView,
						new Callback() {

							@Override
							public void onSuccess() {}

							@Override
							public void onError() {
								imageView.setVisibility(View.GONE);
							}
						});
			}

			// Add the header
			list.addHeaderView(header, null, false);
		}
	}
	/* create a cursor for CategoryListAdapter */
	private void fetchCategories(long parentID) {
		// Selects the children of parentID and also passes the configured event category ID;
		// parentID 0 gives the top level.
		categoriesCursor = dbHandler.selectCatbyParentID(getActivity().getContentResolver(), parentID, Long.valueOf(Configuration
				.getInstance(getActivity()).getEventCategoryId()));

		// The activity manages the cursor until onPause stops that.
		getActivity().startManagingCursor(categoriesCursor);
		categoryListAdapter = new CategoryListAdapter(getActivity().getApplicationContext(), categoriesCursor);
	}
	
	private void fetchFavoriteLists() {
		favoriteListsCursor = dbHandler.selectFavoriteListsWithFavorites(getActivity().getContentResolver(), getActivity());
		getActivity().startManagingCursor(favoriteListsCursor);

		favoriteListListAdapter = new se.norrotec.mobil.database.FavoriteListListAdapter(getActivity(), favoriteListsCursor);
		
	}

	private void fetchRecentlyViewed() {
		recentlyViewedCursor = dbHandler.selectHistory(getActivity().getContentResolver());
		getActivity().startManagingCursor(recentlyViewedCursor);

		historyListAdapter = new HistoryListAdapter(getActivity(), recentlyViewedCursor);
	}
	

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The view-holder tag shows which adapter built the row, so clicks work across the merged
		// sections without mapping positions.
		Object tag = v.getTag();
		if (tag instanceof CategoryListAdapter.viewHolder) {
			
			CategoryListAdapter.viewHolder value = (CategoryListAdapter.viewHolder) v.getTag();

			Bundle args = new Bundle();
			args.putLong("ID", value.ID);
			args.putBoolean("hasProducts", value.hasProducts);
			// The category name becomes the title the new fragment shows in onResume.
			args.putString("title", (String) value.name.getText());

			FragmentManager fm = getFragmentManager();
			
			FragmentTransaction ft = fm.beginTransaction();
			AttractionListFragment fragment = new AttractionListFragment();
			fragment.setArguments(args);

			ft.replace(R.id.fragment_holder, fragment);
			
			ft.setCustomAnimations(FragmentTransaction.TRANSIT_FRAGMENT_OPEN,
					FragmentTransaction.TRANSIT_FRAGMENT_CLOSE, FragmentTransaction.TRANSIT_FRAGMENT_OPEN,
					FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
			// Back navigation returns to the parent list, whose onStart opens its cursors again.
			ft.addToBackStack(null);
			ft.commit();
		} else if (tag instanceof ProductListAdapter.Viewholder) {
			// Show the product
			ProductListAdapter.Viewholder holder = (ProductListAdapter.Viewholder) v.getTag();
			Intent i = new Intent(getActivity(), ProductActivity.class);
			i.putExtra("productID", holder.ID);
			startActivity(i);
		} else if (tag instanceof se.norrotec.mobil.database.FavoriteListListAdapter.Viewholder) {
			se.norrotec.mobil.database.FavoriteListListAdapter.Viewholder holder = (se.norrotec.mobil.database.FavoriteListListAdapter.Viewholder) v.getTag();

			Intent i = new Intent(getActivity(), FavoriteActivity.class);
			i.putExtra("listID", holder.ID);
			i.putExtra("listName", holder.name.getText().toString());
			startActivity(i);
			
		} else if(tag instanceof HistoryListAdapter.Viewholder) {

			HistoryListAdapter.Viewholder holder = (HistoryListAdapter.Viewholder) v.getTag();
			Intent i = new Intent(getActivity(), ProductActivity.class);
			i.putExtra("productID", holder.ID);
			startActivity(i);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Shows the action bar map button and divider and wires the button to open ProductMap with
	 * productsCache. The field is read at click time, so a later download's products are used.
	 */
	public void enableMapButton() {
		ImageButton map = (ImageButton) getActivity().findViewById(R.id.action_title_mapbutton);

		getActivity().findViewById(R.id.action_title_divider).setVisibility(View.VISIBLE);
		map.setVisibility(View.VISIBLE);

		map.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(getActivity(), ProductMap.class);
				i.putExtra("products", productsCache);
				startActivity(i);
			}
		});
	}


}
