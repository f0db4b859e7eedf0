/*
 * Shows a product's address, phone, mobile and email, taking the product from the DataStorage
 * cache or, after recreation, from saved state. Each field gets a row only when it is non-empty,
 * and visible rows are striped in the order they are set up. Tapping the phone or mobile row opens
 * the dialer, and the email row opens a mail composer. A label in the bottom bar opens a
 * new-contact form prefilled with the product's data. If there is no product, the screen finishes
 * at once.
 */
package se.norrotec.mobil.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Intents;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.TextView;

import se.norrotec.mobil.DataStorage;
import se.norrotec.mobil.R;
import se.norrotec.mobil.TouchDelegateUtil;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.config.Theme;

public class ProductContactInfoDetails extends Activity {

	private Product product;

	private int textColor;
	private int labelColor;
	/**
	 * Counts the rows given a background so far. getBackgroundDrawable increments it on each call,
	 * so stripes follow call order, not layout position.
	 */
	private int table_row = 0;
	private Theme theme;

	private View rootLayout;
	private Configuration configuration;
	private TextView addToContactsLabel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_contactinfo_details);

		// The cast requires the application object to be a DataStorage.
		DataStorage dataStorage = (DataStorage) getApplicationContext();

		theme = Theme.getInstance(this);

		rootLayout = findViewById(R.id.root_layout);
		rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(Orientation.TOP_BOTTOM));
		textColor = theme.getColor("tableDetail", Color.WHITE); 
		labelColor = theme.getColor("tableText", Color.WHITE);


		// The product is passed through the DataStorage cache, not the intent. The cache is
		// cleared at the end of onCreate in both branches, so a recreated screen takes the product
		// from its saved state.
		product = savedInstanceState != null ? (Product) savedInstanceState.getSerializable("product")
				: dataStorage.getInstance().getCachedProduct();
		configuration = Configuration.getInstance(this);

		if (product != null) {
			TextView address = (TextView) findViewById(R.id.product_contactinfo_details_address);
			TextView address_label = (TextView) findViewById(R.id.product_contactinfo_details_address_label);
			View address_layout = findViewById(R.id.product_contactinfo_details_address_layout);
			TextView tel = (TextView) findViewById(R.id.product_contactinfo_details_tel);
			TextView tel_label = (TextView) findViewById(R.id.product_contactinfo_details_tel_label);
			View tel_layout = findViewById(R.id.product_contactinfo_details_tel_layout);
			TextView mob = (TextView) findViewById(R.id.product_contactinfo_details_mob);
			TextView mob_label = (TextView) findViewById(R.id.product_contactinfo_details_mob_label);
			View mob_layout = findViewById(R.id.product_contactinfo_details_mob_layout);
			TextView email = (TextView) findViewById(R.id.product_contactinfo_details_email);
			TextView email_label = (TextView) findViewById(R.id.product_contactinfo_details_email_label);
			View email_layout = findViewById(R.id.product_contactinfo_details_email_layout);
			
			GradientDrawable actionBarGradient = theme.getBarGradient(Orientation.TOP_BOTTOM);
			findViewById(R.id.contacts_bottom_bar).setBackgroundDrawable(actionBarGradient);
			
			
			addToContactsLabel = (TextView) findViewById(R.id.add_to_contacts_label);
			addToContactsLabel.setOnTouchListener(addToContactsTouchListener);
			final View parent = findViewById(R.id.contacts_bottom_bar);
			// Widens the label's touch area by 50 on each side within the bar. It is posted so it
			// runs later on the UI thread rather than during onCreate.
			parent.post(TouchDelegateUtil.getTouchDelegateAction(parent, addToContactsLabel, 50, 50, 50, 50));
			
			findViewById(R.id.contacts_bottom_bar).setBackgroundDrawable(actionBarGradient);

			address.setTextColor(textColor);
			address_label.setTextColor(labelColor);
			tel.setTextColor(textColor);
			tel_label.setTextColor(labelColor);
			mob.setTextColor(textColor);
			mob_label.setTextColor(labelColor);
			email.setTextColor(textColor);
			email_label.setTextColor(labelColor);
			// Example: street "Street 1", postalcode 12345 and postalarea "Town" give "Street 1,
			// 12345 Town". With postalcode 0 the result is "Street 1, Town". An empty street hides
			// the row even if the other parts are set.
			if (product.street.length() > 0) {
				address.setText(product.street + ", " + (product.postalcode > 0 ? product.postalcode + " " : "") + product.postalarea);
				address_layout.setBackgroundDrawable(getBackgroundDrawable());
			}
			else {
				address_layout.setVisibility(View.GONE);
			}

			if (product.tel.length() > 0) {
				tel.setText(product.tel);
				tel_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						String number = product.tel;
						// Example with country code "46": "0701234" becomes "+46701234" and
						// "701234" also becomes "+46701234". A number starting with "+", or any
						// number when no code is configured, is left as is. ACTION_DIAL only fills
						// the dialer and does not place the call.
						if ("0".equals(number.substring(0, 1))) {
							if (configuration.getDefaultCountryCode() != null) {
								number = "+" + configuration.getDefaultCountryCode() + number.substring(1);
							}
						}
						else if(!"+".equals(number.substring(0,1)) && configuration.getDefaultCountryCode() != null) {
							number = "+" + configuration.getDefaultCountryCode() + number;
						}
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
						startActivity(intent);
					}
				});
				tel_layout.setBackgroundDrawable(getBackgroundDrawable());
			}
			else {
				tel_layout.setVisibility(View.GONE);
			}

			if (product.mob.length() > 0) {
				mob.setText(product.mob);
				mob_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						String number = product.mob;
						// Only a leading "0" is rewritten here. Numbers without it are dialed
						// unchanged.
						if ("0".equals(number.substring(0, 1))) {
							if (configuration.getDefaultCountryCode() != null) {
								number = "+" + configuration.getDefaultCountryCode() + number.substring(1);
							} 
						} 

						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
						startActivity(intent);
					}
				});
				mob_layout.setBackgroundDrawable(getBackgroundDrawable());
			}
			else {
				mob_layout.setVisibility(View.GONE);
			}

			if (product.email.length() > 0) {
				email.setText(product.email);
				email_layout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// The message/rfc822 type asks for mail apps, and EXTRA_EMAIL takes an
						// array of recipients.
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {product.email});
						startActivity(intent);
					}
				});
				email_layout.setBackgroundDrawable(getBackgroundDrawable());
			}
			else {
				email_layout.setVisibility(View.GONE);
			}
		}
		else {
			// The cache is still cleared below before the activity ends.
			finish();
		}

		// Runs after both branches, so each cached product is consumed by exactly one onCreate.
		dataStorage.getInstance().clearProductCache();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the product so a recreated screen can restore it after the cache has been cleared.
		// This requires Product to be Serializable.
		outState.putSerializable("product", product);
	}


	private Drawable getBackgroundDrawable() {
		// Incrementing before the parity test gives the first visible row the alternate
		// background. For example, with tel, mob and email shown but no address, tel is alternate,
		// mob is plain and email is alternate.
		table_row++;                    
		if (table_row % 2 == 1) {
			return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
		}
		else {
			return theme.getSelectableColor("tableBackground", Color.WHITE);
		}
	}
	
	private OnTouchListener addToContactsTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			
			// Same glow feedback as the other bar labels: added on DOWN and cleared on CANCEL, UP
			// or OUTSIDE.
			if (event.getAction() ==MotionEvent.ACTION_DOWN){
				addToContactsLabel.setShadowLayer(5, 0, 0, Color.WHITE);
			}
			if(event.getAction()==MotionEvent.ACTION_UP) {
				Intent intent = new Intent(Intent.ACTION_INSERT);
				
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.putExtra(Intents.Insert.NAME, product.name);
				intent.putExtra(Intents.Insert.EMAIL, product.email);
				intent.putExtra(Intents.Insert.PHONE, product.tel);
				intent.putExtra(Intents.Insert.SECONDARY_PHONE, product.mob);
				
				// Example: "Street 1", "Town", "County" and postalcode 0 give "Street 1 Town
				// County". trim removes only the outer spaces left by empty parts, not doubled
				// inner ones.
				String street = product.street + " " + product.postalarea + " " + product.county + (product.postalcode > 0 ? " " + product.postalcode : "");
				
				street=street.trim();
				
				intent.putExtra(Intents.Insert.POSTAL, street);
				intent.putExtra(Intents.Insert.POSTAL_TYPE, StructuredPostal.TYPE_HOME);
				
				startActivity(intent);
			}
			
			if(event.getAction()==MotionEvent.ACTION_CANCEL || event.getAction()==MotionEvent.ACTION_UP  || event.getAction()==MotionEvent.ACTION_OUTSIDE  ){
				addToContactsLabel.setShadowLayer(0, 0, 0, Color.WHITE);
			}
			
			
			return true;
		}
	};
}
