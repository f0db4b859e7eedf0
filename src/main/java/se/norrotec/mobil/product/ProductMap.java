/*
 * Shows products from the serializable "products" extra as map markers, which are drawn after
 * onStart once the map fragment's view runs the posted task. When the list holds exactly one
 * product and the intent has "productID", the bottom bar is shown with a directions label and a
 * nearby-products button. Otherwise the bar and the button are hidden. Directions asks for
 * confirmation in a dialog, then opens a Google Maps directions URL with the product's
 * coordinates. The nearby button opens MapTab with that product's ID.
 */
package se.norrotec.mobil.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import se.norrotec.mobil.AbstractMapActivity;
import se.norrotec.mobil.MapTab;
import se.norrotec.mobil.R;
import se.norrotec.mobil.TouchDelegateUtil;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Theme;

public class ProductMap extends AbstractMapActivity {

	private List<Product> products;
	private Button nearbyButton;
	private Theme theme;
	private TextView directionsLabel = null;
	private View mapBottomBar = null;

	/**
	 * Gives the directions label a white glow while pressed and clears it on up, cancel or
	 * outside. The action fires on ACTION_UP. Returning true claims the gesture from ACTION_DOWN
	 * on, which is what lets this listener receive the later ACTION_UP.
	 */
	private OnTouchListener directionsTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				directionsLabel.setShadowLayer(5, 0, 0, Color.WHITE);
			}

			if (e.getAction() == MotionEvent.ACTION_UP) {
				onDirectionsButtonClick(v);
			}

			if (e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP
					|| e.getAction() == MotionEvent.ACTION_OUTSIDE) {
				directionsLabel.setShadowLayer(0, 0, 0, Color.WHITE);
			}
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.product_map);

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			// Without extras, products stays null. The size checks below treat that the same as
			// not having exactly one product.
			products = (List<Product>) extra.getSerializable("products");
		}
		init();

		theme = Theme.getInstance(this);

		final View actionBar = findViewById(R.id.action_title_bar);
		final GradientDrawable actionBarGradient = theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM);
		actionBar.setBackgroundDrawable(actionBarGradient);
		mapBottomBar = findViewById(R.id.map_bottom_bar);
		mapBottomBar.setBackgroundDrawable(actionBarGradient);

		directionsLabel = (TextView) findViewById(R.id.directions_product_label);
		if (products != null && products.size() == 1) {
			enableTextView(directionsLabel, directionsTouchListener);
		}
		nearbyButton = (Button) findViewById(R.id.nearby_products_button);
		init();

		// Two products, or one product without "productID", hide both the bar and the nearby
		// button.
		if (products != null && products.size() == 1 && getIntent().hasExtra("productID")) {
			enableTextView(directionsLabel, directionsTouchListener);
			mapBottomBar.setVisibility(View.VISIBLE);
		} else {
			nearbyButton.setVisibility(View.GONE);
			mapBottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Marker drawing is queued on the map fragment's view rather than run directly inside
		// onStart.
		mapFragment.getView().post(new Runnable() {
			@Override
			public void run() {
				displayMarkers(products);
			}
		});
	}

	/**
	 * Makes a label usable as a button. It attaches the listener, posts a touch delegate on the
	 * bottom bar that widens the hit area by 50 on each side, and makes the text color fully
	 * opaque with alpha 255.
	 */
	private void enableTextView(TextView textView, OnTouchListener touchListener) {
		textView.setOnTouchListener(touchListener);

		View parent = findViewById(R.id.map_bottom_bar);
		parent.post(TouchDelegateUtil.getTouchDelegateAction(parent, textView, 50, 50, 50, 50));

		textView.setTextColor(textView.getTextColors().withAlpha(255));
	}

	/**
	 * Reads the first product. That product exists whenever the bottom bar is visible, since
	 * showing the bar requires exactly one product.
	 */
	public void onNearbyProductsClick(View view) {
		Intent i = new Intent(this, MapTab.class);
		i.putExtra("productID", products.get(0).productID);
		startActivity(i);
	}

	public void onDirectionsButtonClick(View target) {
		final Product product = products.get(0);

		// Destination in "lat,lon" form. For example, latitude 63.8 and longitude 20.3 give
		// daddr=63.8,20.3.
		final String dst_location = product.latitude + "," + product.longitude;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.map_directions_dialog_text))
				.setCancelable(true)
				.setPositiveButton(getResources().getString(R.string.map_directions_dialog_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://maps.google.com/maps?daddr=" + dst_location));
								startActivity(intent);
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void showMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();

		alert.show();
	}

}
