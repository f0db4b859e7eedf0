/*
 * Shows the favorites of one list, named by the "listID" and "listName" intent extras. onCreate
 * queries them as a cursor through DBHandler and wraps it in a FavoriteListAdapter. It then shows
 * either the no-results text, or the list with a bottom bar offering map and share actions. Rows
 * are removed either by a per-row delete button, whose listener is handed to the adapter, or by a
 * long-press context menu. Both paths run through deleteItem, which closes the screen once the
 * list is empty. The cursor is managed by the activity until onPause and closed in onDestroy.
 */
package se.norrotec.mobil.product;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Favorite;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.database.FavoriteListAdapter;
import se.norrotec.mobil.database.FavoriteListAdapter.viewHolder;

/**
 * Activity displaying all favorites for one list.
 */
public class FavoriteActivity extends ListActivity {

	/**
	 * Kept so anonymous listeners can hand the activity itself to ShareProductUtil.
	 */
	private Activity activity=this;
	
	private Button editButton;
	private TextView emptyListText;
	private TextView mapLabel;
	private TextView shareLabel;
	private FavoriteListAdapter favoriteListAdapter;

	private View progress;
	private ListView listView;
	
	private Cursor favoritesCursor;
	/**
	 * Static, so every instance shares it. Each onCreate overwrites it with its own resolver, and
	 * deleteItem reads it.
	 */
	private static ContentResolver contentResolver;
	private DBHandler dbHandler;
	private Context context;
	private String listName="";
	private int listID;
	private static final int DELETE_FAVORITE_ID = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		context = this;

		setContentView(R.layout.favoriteactivity);
		contentResolver = getContentResolver();
		progress = findViewById(R.id.progress_layout);
		listView = (ListView) findViewById(android.R.id.list);
		emptyListText = (TextView) findViewById(android.R.id.empty);
		View rootLayout = findViewById(R.id.root_layout);
		View favoriteBar = findViewById(R.id.favorite_title_bar);
		View favoriteBottomBar = findViewById(R.id.favorite_bottom_bar);
		TextView progress_text = (TextView) findViewById(R.id.progress_text);
		TextView actionBarTitle = (TextView) findViewById(R.id.favorite_title_text);

		float dpi = getResources().getDisplayMetrics().density;

		Theme theme = Theme.getInstance(this);

		listView.setDivider(theme.getColorDrawable("tableSeparator",Color.BLACK));
		listView.setDividerHeight((int)(1 * dpi));


		rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(Orientation.TOP_BOTTOM));

		GradientDrawable actionBarGradient = theme.getBarGradient(Orientation.TOP_BOTTOM);
		favoriteBar.setBackgroundDrawable(actionBarGradient);
		favoriteBottomBar.setBackgroundDrawable(actionBarGradient);

		Intent intent = getIntent();

		listName = intent.getStringExtra("listName");

		int textColor = theme.getColor("tableText", Color.BLACK);

		progress_text.setTextColor(textColor);
		emptyListText.setTextColor(textColor);

		actionBarTitle.setText(listName);

		editButton = (Button) findViewById(R.id.favorite_title_editbutton);
		editButton.setOnClickListener(editClickListener);

		emptyListText.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		dbHandler = DBHandler.getInstance();

		// Becomes -1 when the extra is missing, and that value is passed to the queries unchanged.
		listID = intent.getIntExtra("listID",-1);

		fetchFavoritesForListId(listID);

		setListAdapter(favoriteListAdapter);

		progress.setVisibility(View.GONE);

		// Only a non-empty list shows the bottom bar and gets its map and share listeners.
		// mapLabel and shareLabel stay null otherwise.
		if (favoriteListAdapter == null || favoriteListAdapter.isEmpty()) {
			emptyListText.setText(R.string.no_results);
			emptyListText.setVisibility(View.VISIBLE);
		}
		else {
			listView.setVisibility(View.VISIBLE);
			favoriteBottomBar.setVisibility(View.VISIBLE);
			mapLabel = (TextView) findViewById(R.id.map_favorite_list_label);
			mapLabel.setOnTouchListener(mapListListener);
			shareLabel = (TextView) findViewById(R.id.share_favorite_list_label);
			shareLabel.setOnTouchListener(shareListListener);
		}

		// Long-pressing a row opens the menu built in onCreateContextMenu; the choice is handled
		// in onContextItemSelected.
		registerForContextMenu(listView);
	}

	private void fetchFavoritesForListId(int listID) {

		favoritesCursor = dbHandler.selectFavorites(getContentResolver(), listID);

		// Ties the cursor to the activity lifecycle so it is deactivated and requeried along with
		// it.
		startManagingCursor(favoritesCursor);

		favoriteListAdapter = new FavoriteListAdapter(this, favoritesCursor, deleteListItemClickListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The cursor is not closed here; onDestroy closes it.
		stopManagingCursor(favoritesCursor);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		favoritesCursor.close();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Each row view carries a FavoriteListAdapter.viewHolder tag, and its ID is sent as
		// "productID" to ProductActivity.
		viewHolder viewHolder = (FavoriteListAdapter.viewHolder) v.getTag();
		openProduct(viewHolder);
	}

	private void openProduct(viewHolder viewHolder) {
		int productID = viewHolder.ID;

		Intent intent = new Intent().setClass(this, ProductActivity.class);
		intent.putExtra("productID", productID);
		startActivity(intent);
	}

	/**
	 * Takes a row view, or a view inside a row, that carries a viewHolder tag. Its ID goes to
	 * removeFavoriteFromList together with the current listID.
	 */
	private void deleteItem(View v) {
		viewHolder viewHolder = (FavoriteListAdapter.viewHolder) v.getTag();
		int favoriteID = viewHolder.ID;
		DBHandler dbHandler = DBHandler.getInstance();
		dbHandler.removeFavoriteFromList(contentResolver, favoriteID, context,listID);
		// Requery makes the managed cursor, and therefore the list, reflect the removal.
		favoritesCursor.requery();

		ArrayList<Favorite> favorites = dbHandler.getFavoritesByListID(getContentResolver(), listID);

		// Removing the last favorite closes the screen instead of leaving an empty list.
		if (favorites.size() == 0) {
			finish();
		}
	}

	private OnClickListener editClickListener = new OnClickListener() {
		public void onClick(View view) {
			// The button's selected state mirrors the adapter's edit mode. Both flip on every
			// click.
			if (editButton.isSelected()) {
				editButton.setSelected(false);
			} else {
				editButton.setSelected(true);
			}
			favoriteListAdapter.toggleEditable();
			// Requery makes the rows bind again under the new edit mode.
			favoritesCursor.requery();
		}
	};

	/**
	 * Given to the adapter in fetchFavoritesForListId, so this field must be set before onCreate
	 * builds the adapter. Field initializers run first, which ensures that.
	 */
	public OnClickListener deleteListItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			deleteItem(v);
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(getString(R.string.button_menu));
		// Adds a single item whose ID, DELETE_FAVORITE_ID, is matched in onContextItemSelected.
		menu.add(0, DELETE_FAVORITE_ID, 0, getString(R.string.button_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// targetView is the long-pressed row, which carries the viewHolder tag that deleteItem
		// needs.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		boolean success = true;

		switch (item.getItemId()) {
		case DELETE_FAVORITE_ID:
			deleteItem(info.targetView);
			break;
		default:
			success = super.onContextItemSelected(item);
		}
		return success;
	}


	/**
	 * DOWN adds a white glow as press feedback. UP shares the list's products with listName as the
	 * title. CANCEL, UP and OUTSIDE clear the glow. Returning true keeps the gesture's later
	 * events coming here.
	 */
	public OnTouchListener shareListListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				shareLabel.setShadowLayer(5, 0, 0, Color.WHITE);
			}
			if(event.getAction()==MotionEvent.ACTION_UP) {
				List<Product> products = dbHandler.getFavorites(getContentResolver(),listID);
				ShareProductUtil.shareProducts(activity, products, listName);
			}
			if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP  || event.getAction()==MotionEvent.ACTION_OUTSIDE  ){
				shareLabel.setShadowLayer(0, 0, 0, Color.WHITE);
			}
			return true;
		}
	};

	public OnTouchListener mapListListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			// Queried on every touch event, before the action is checked. The cast to ArrayList
			// lets the list travel as an intent extra, and it assumes getFavorites returns an
			// ArrayList.
			ArrayList<Product> productsCache = (ArrayList<Product>) dbHandler.getFavorites(getContentResolver(), listID);

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mapLabel.setShadowLayer(5, 0, 0, Color.WHITE);
			}

			if(event.getAction()==MotionEvent.ACTION_UP) {
				Intent i = new Intent(context,ProductMap.class);
				i.putExtra("products", productsCache);
				startActivity(i);
			}

			if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP  || event.getAction()==MotionEvent.ACTION_OUTSIDE  ){
				mapLabel.setShadowLayer(0, 0, 0, Color.WHITE);
			}
			return true;
		}
	};

}
