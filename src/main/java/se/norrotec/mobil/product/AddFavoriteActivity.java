/*
 * Lets the user file one product, given by the "productID" intent extra, into a favorite list, and
 * reports RESULT_OK or RESULT_CANCELED to the caller. onCreate loads every list from DBHandler
 * into a FavoriteListListAdapter. Tapping a row stores that position as the adapter's selection,
 * and saveClick reads the selected list ID back from the same adapter before inserting the
 * favorite. A touch on the add-list layout opens a dialog for a new list name. Saving it inserts
 * the list and reloads all lists into the adapter.
 */
package se.norrotec.mobil.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.norrotec.mobil.FavoriteListListAdapter;
import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.FavoriteList;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;

public class AddFavoriteActivity extends Activity {
	/**
	 * Stays -1 when the intent has no extras. If extras exist but lack the key, Bundle.getInt
	 * gives 0 instead.
	 */
	private int productID = -1;
	
	FavoriteListListAdapter adapter;
	
	private Dialog dialog;
	
	/**
	 * Reacts only to ACTION_UP. It returns true for every event so the layout keeps getting the
	 * gesture and sees the UP.
	 */
	private OnTouchListener touchAddListener = new OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_UP) {
				// The dialog is built on first use and then reused for every later touch.
				if(dialog==null) {
					createDialog();
				}
				dialog.setCancelable(true);
				dialog.show();
			}
			return true;
		}
	};
	
	private OnClickListener saveNewFavoriteListListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			TextView favorite_list_title_textView = ((TextView) dialog.findViewById(R.id.favorite_list_title_textView));
			String name = favorite_list_title_textView.getText().toString();
			
			// An empty name inserts nothing, but the dialog is still dismissed below.
			if(name.length()>0) {
				// Clears the field so the reused dialog opens empty next time.
				favorite_list_title_textView.setText("");
				
				FavoriteList list = new FavoriteList();
				list.name = name;
				
				DBHandler.getInstance().insertFavoriteList(getContentResolver(), list);
				// Reloads the full set after the insert rather than appending, so the adapter
				// matches the database order.
				ArrayList<FavoriteList> lists = DBHandler.getInstance().getFavoriteLists(getContentResolver());
				
				adapter.replace(lists);
				adapter.notifyDataSetChanged();
			}
			
			dialog.dismiss();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<FavoriteList> lists = DBHandler.getInstance().getFavoriteLists(getContentResolver());
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addfavoriteactivity);

		Theme theme = Theme.getInstance(this);

		// Sets background gradient
		findViewById(R.id.favorite_root_layout).setBackgroundDrawable(
				theme.getBackgroundGradient(Orientation.TOP_BOTTOM));

		// Sets top bar gradient
		findViewById(R.id.addFavoriteTopBar).setBackgroundDrawable(
				theme.getBarGradient(Orientation.TOP_BOTTOM));

		((TextView) findViewById(R.id.addFavoriteCancelButton))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.add_favorite_textview))
				.setTextColor(Color.WHITE);
		((TextView) findViewById(R.id.addFavoriteSaveButton))
				.setTextColor(Color.WHITE);
		
		((TextView) findViewById(R.id.addFavoriteListLabel)).setTextColor(theme.getColor("tableText", Color.BLACK));
		((TextView) findViewById(R.id.addFavoriteListLabel)).setText(R.string.add_new_list_label);

		Intent i = getIntent();
		
		if (i.getExtras() != null) {
			productID = i.getExtras().getInt("productID");
		}

		ListView lv = (ListView) findViewById(R.id.favoriteListsView);
		// Selection state lives in this adapter, and saveClick reads it back through
		// getSelectedID.
		adapter = new FavoriteListListAdapter(this, R.id.favoriteListsView, lists);
		lv.setAdapter(adapter);
		

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetChanged();
			}
		});
		RelativeLayout addList = (RelativeLayout) findViewById(R.id.addFavoriteListLayout);
		addList.setOnTouchListener(touchAddListener);
		
	}
	
	/**
	 * Wires the save button to saveNewFavoriteListListener, which reads its text field from this
	 * same dialog.
	 */
	private void createDialog() {
		dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.add_favorite_list_dialog);
		Button saveButton = (Button) dialog.findViewById(R.id.favorite_list_title_Button);
		saveButton.setOnClickListener(saveNewFavoriteListListener);
	}

	public void cancelClick(View view) {
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}

	public void saveClick(View view) {
		ListView lv = (ListView) findViewById(R.id.favoriteListsView);
		Long selectedListId = ((FavoriteListListAdapter) lv.getAdapter()).getSelectedID();
		
		Intent intent = new Intent();
		
		// An ID of -1 counts as no list chosen: nothing is inserted and the caller gets
		// RESULT_CANCELED.
		if (selectedListId != -1) {
			Product product = DBHandler.getInstance().getProductForId(getContentResolver(), productID);
			// The list ID is narrowed from long to int for insertFavorite.
			DBHandler.getInstance().insertFavorite(getContentResolver(), product, selectedListId.intValue());
			setResult(Activity.RESULT_OK, intent);
		} else {
			setResult(Activity.RESULT_CANCELED, intent);
		}

		finish();
	}

}
