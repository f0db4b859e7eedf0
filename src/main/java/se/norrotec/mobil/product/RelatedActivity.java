/*
 * Shows the products related to the product cached in the application's DataStorage, loading them
 * from DBHandler inside onCreate and binding them through a ProductListAdapter. onCreate first
 * finds and themes the views, then sets the title from the cached product, then swaps the progress
 * view for either the list or the empty text. Tapping a row reads the product ID from the row's
 * tag and opens ProductActivity for that product.
 */
package se.norrotec.mobil.product;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.norrotec.mobil.DataStorage;
import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.database.ProductListAdapter;

/**
 * Shows a list of related products.
 */
public class RelatedActivity extends ListActivity {
	// 	Views
	private ListView listView;
	private TextView emptyListText;
	private View progress;
	
	// Adapters
	private ProductListAdapter relatedListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.relatedactivity);
		
		// findViews must run before themeViews and before the rest of onCreate, because every
		// later step uses the listView, emptyListText and progress fields that it assigns.
		findViews();
		themeViews();
		
		DataStorage dataStorage = (DataStorage) getApplicationContext();
		// The product comes from the shared cache, not from the starting intent, so it has to be
		// cached before this activity starts; a null product would fail at the title line below.
		Product product = dataStorage.getInstance().getCachedProduct();
		
		// Set title
		TextView title = (TextView)findViewById(R.id.related_title_text);
		title.setText(getString(R.string.title_format_related_products, product.name));
		
		//Show progress bar instead of empty list
		emptyListText.setVisibility(View.GONE);
		// The related-products query below runs on this same thread before onCreate returns, so
		// the progress view is hidden again before this method ends.
		listView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		//Create a list adapter with array list
		ArrayList<Product> products = DBHandler.getInstance().getRelatedProductsForId(getContentResolver(), product.productID); 
		relatedListAdapter = new ProductListAdapter(getApplicationContext(), 0, products); 
		setListAdapter(relatedListAdapter);		
		progress.setVisibility(View.GONE);
		
		//Show the list, or the empty text if there are no results
		if(relatedListAdapter != null && !relatedListAdapter.isEmpty()){
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyListText.setText(R.string.no_results);
			emptyListText.setVisibility(View.VISIBLE);
		}
		
		registerForContextMenu(listView);
	}

	private void findViews()
	{
		progress = findViewById(R.id.progress_layout);
		listView = (ListView) findViewById(android.R.id.list);
		emptyListText = (TextView) findViewById(android.R.id.empty);
	}
	
	private void themeViews()
	{
		// The density turns the 1 dp divider into pixels, and the int cast truncates: density 2.0
		// gives 2 px and density 1.5 gives 1 px.
		float dpi =getResources().getDisplayMetrics().density;
		
		Theme theme = Theme.getInstance(this);
		ColorDrawable divider = theme.getColorDrawable("tableSeparator", Color.BLACK);
		listView.setDivider(divider);
		listView.setDividerHeight((int)(1*dpi));
		
		View rootLayout = findViewById(R.id.root_layout);
		rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		
		View titleBar = findViewById(R.id.related_title_bar);
		titleBar.setBackgroundDrawable(theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		int textColor = theme.getColor("tableText", Color.BLACK);
		
		TextView progress_text = (TextView) findViewById(R.id.progress_text);
		progress_text.setTextColor(textColor);
		
		emptyListText.setTextColor(textColor);	
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		  //Get from viewholder
		  ProductListAdapter.Viewholder vh = (ProductListAdapter.Viewholder) v.getTag();
		  openProduct(vh);	
	}
	
	/**
	 * Opens a product for the current row in a new activity
	 * @param vh
	 */
	private void openProduct(ProductListAdapter.Viewholder vh){
		//Open new activity
		int productID = vh.ID;
		Intent productIntent = new Intent().setClass(this, ProductActivity.class);
		// The product ID is passed as an int extra under the key productID.
		productIntent.putExtra("productID", productID);
		startActivity(productIntent); 
	}
}
