/*
 * Displays one product's details as a column of themed rows, with favorite and share buttons in a
 * bottom bar. onCreate reads the product ID from the launching intent, records a view statistic
 * and starts a background task. That task queries the product up to twice and hands each result to
 * the UI thread. The first product delivered builds the rows once (createLayout), and every
 * delivery refills them (updateLayoutContent). Refilling hides rows that have no data and
 * alternates the background of the visible ones. Tapping a row opens a detail screen, passing the
 * product in intent extras or through the shared product cache in DataStorage. The favorite and
 * share buttons stay greyed and inert until data is filled in; after that the favorite star is
 * rechecked on every resume.
 */
package se.norrotec.mobil.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norrotec.mobil.DataStorage;
import se.norrotec.mobil.R;
import se.norrotec.mobil.TouchDelegateUtil;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.beans.Schedule;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.restful.Restful_query;
import se.norrotec.restful.Restful_query.State;
import se.lanteno.dynapp.statistics.StatsRegister;

public class ProductActivity extends Activity {

    public final static String VIEW_PRODUCT = "view-product";
    private static final String TAG = ProductActivity.class.getSimpleName();

	/**
	 * Flipped by getBackgroundColor on each call. It is reset at the start of every fill, so the
	 * colour alternation restarts from the first visible row.
	 */
	private Boolean altbackground = false;
	private DataStorage dataStorage;
	/**
	 * Stays -1 unless the launching intent carried a "productID" extra other than -1. It is used
	 * for the statistic, the download and the favorite lookup.
	 */
	private int productID = -1;
	private View rootlayout;
	private View progresslayout;
	private Product product;
	private ArrayList<Schedule> productSchedule;
	/**
	 * Becomes true only after updateLayoutContent has filled a non-null product. onResume checks
	 * it before touching the favorite views.
	 */
	private Boolean filledData = false;
	/**
	 * Guards createLayout so the rows are inflated only once, even though the download task can
	 * deliver two products.
	 */
	private Boolean hasLayout = false;
	private LinearLayout product_info_layout;
	/**
	 * Fixed height in pixels for most rows, set in onCreate as 60dp times the screen density; for
	 * example, density 2.0 gives 120 px.
	 */
	private int product_info_row_height;
	private View product_title_layout;
	private TextView title;
	private TextView location;
	private TextView viewmap;
	private View product_datetime_layout;
	private View product_gallery_layout;
	private View product_description_layout;
	private View product_relatedproducts_layout;
	private View product_contactinfo_layout;
	private View product_promotion_layout;
	private View product_website_layout;

	private float density;
	private TextView scheduleTextView;
	/**
	 * Read from the "isEvent" extra. When true, the date row wraps its content and lists the
	 * schedule text, and a schedule location replaces the street address.
	 */
	private boolean isEvent = false;
	private LayoutInflater inflater;
	private TextView scheduleTitle;
	private TextView description;
	private TextView contactTitle;
	private TextView favoritStar;
	private TextView favoriteLabel;
	private TextView tel;
	private TextView tel_label;
	private TextView email;
	private TextView email_label;
	private TextView mob;
	private TextView mob_label;
	private TextView promotion;
	private TextView website;
	private TextView websiteTitle;
	private TextView relatedProdutsLabel;
	private Context mContext;
	private Activity activity = this;
	private TextView shareLabel;
	private Theme theme;

	/**
	 * Emulates a pressed button on a plain TextView: ACTION_DOWN adds a white glow, ACTION_UP
	 * opens AddFavoriteActivity, and ACTION_UP, ACTION_CANCEL or ACTION_OUTSIDE removes the glow.
	 * It is attached only by enableTextView, after data has been filled, so product is set by the
	 * time it runs.
	 */
	private OnTouchListener favoriteTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==android.view.MotionEvent.ACTION_DOWN) {
				favoriteLabel.setShadowLayer(5, 0, 0, Color.WHITE); //simulate that the text is pressed
			}
			if (event.getAction()==android.view.MotionEvent.ACTION_UP) {
				// AddFavoriteActivity receives the product title and ID. When it closes, onResume
				// refreshes the star to match the database.
				Intent favoriteIntent = new Intent(ProductActivity.this, AddFavoriteActivity.class);
				favoriteIntent.putExtra("title", product.name);
				favoriteIntent.putExtra("productID", productID);
				startActivity(favoriteIntent);
			}
			if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL
					|| event.getAction() == android.view.MotionEvent.ACTION_UP
					|| event.getAction() == android.view.MotionEvent.ACTION_OUTSIDE){
				favoriteLabel.setShadowLayer(0, 0, 0, Color.WHITE); // remove text shadow
			}
			// Returning true consumes every event of the gesture, so the view's own click handling
			// never runs and this listener alone decides what a tap does.
			return true;
		}
	};

	/**
	 * Same pressed-glow pattern as the favorite listener; ACTION_UP shares the product currently
	 * shown.
	 */
	private OnTouchListener shareTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==android.view.MotionEvent.ACTION_DOWN) {
				shareLabel.setShadowLayer(5, 0, 0, Color.WHITE); //simulate that the text is pressed
			}
			if (event.getAction()==android.view.MotionEvent.ACTION_UP) {
				ShareProductUtil.shareProduct(activity, product);
			}
			if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL
					|| event.getAction() == android.view.MotionEvent.ACTION_UP
					|| event.getAction() == android.view.MotionEvent.ACTION_OUTSIDE){
				shareLabel.setShadowLayer(0, 0, 0, Color.WHITE); // remove text shadow
			}
			return true;
		}
	};

	private int textColor;
	private int titleColor;
	final Activity currentActivity = this;

	/**
	 * Sets up the themed window and, when a product ID is present, starts loading it. Rows are not
	 * built here but when the first product arrives.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.productactivity);
		dataStorage = (DataStorage) getApplicationContext();

		rootlayout = findViewById(R.id.root_layout);

		Intent i = getIntent();
		theme = Theme.getInstance(this);
		textColor = theme.getColor("tableText", Color.BLACK);
		titleColor = theme.getColor("title", Color.BLACK);
        findViewById(R.id.product_bottom_bar).setBackgroundDrawable(
                theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM));

        rootlayout.setBackgroundDrawable(theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		mContext = this;

		// Without extras, no download starts and the buttons are never looked up, so the screen
		// stays at its initial layout.
		if (i.getExtras() != null) {
			//Request product details
			if (i.getExtras().getInt("productID", -1) != -1) {
                productID = i.getExtras().getInt("productID");
                StatsRegister.getInstance(this).registerActionNow(VIEW_PRODUCT, ""+productID);
                new downloadProductData(this).execute(productID);
				progresslayout = findViewById(R.id.progresslayout);
				product_info_layout	= (LinearLayout) findViewById(R.id.product_info_layout);
				inflater = LayoutInflater.from(this); 
				density = getResources().getDisplayMetrics().density; 
				product_info_row_height = (int) (60 * density);
			}

			//prepare buttons
			favoriteLabel = (TextView) findViewById(R.id.favorite_label);
			// Both buttons start greyed and without touch listeners; updateLayoutContent enables
			// them once a product has been filled in.
			dissableTextView(favoriteLabel);

			shareLabel = (TextView) findViewById(R.id.share_product_label);
			dissableTextView(shareLabel);
			
			// Read before any product is delivered, because createLayout and updateLayoutContent
			// both branch on it.
			isEvent=i.getExtras().getBoolean("isEvent",false);
			
		} else {
		    Log.d(TAG, "Invalid productID");
		}
	}
	
	/**
	 * Checks if the current product is already in the favorites list and update the button
	 */
	private void updateFavoriteButtonStatus() {
		enableTextView(favoriteLabel, favoriteTouchListener);
		favoritStar = (TextView) findViewById(R.id.favoriteStar);
        if (DBHandler.getInstance().productIsFavorite(getContentResolver(), productID)) {
            if (favoritStar!=null) {
                favoritStar.setText(R.string.full_favorite_star);
            }
        } else {
            if (favoritStar!=null) {
                favoritStar.setText(R.string.empty_favorite_star);
            }
        }
	}

	/**
	 * Reverses dissableTextView: it attaches the given listener and restores full opacity.
	 */
	private void enableTextView (TextView textView, OnTouchListener touchListener) {
		textView.setOnTouchListener(touchListener);
		View parent = findViewById(R.id.product_bottom_bar);

		//enlarge the touch area of the button within its parent bar
		parent.post( TouchDelegateUtil.getTouchDelegateAction(parent, textView, 50, 50, 50, 50));
		//fix the alpha on the button color
		textView.setTextColor( textView.getTextColors().withAlpha(255));


	}

	/**
	 * Greys a button by dropping its text alpha to 100 of 255 and removes its touch listener, so
	 * taps do nothing.
	 */
	private void dissableTextView (TextView textView){
		textView.setOnTouchListener(null);
		textView.setTextColor( textView.getTextColors().withAlpha(100));

	}
	/**
	 * Inflates the eight row layouts into product_info_layout in a fixed order: title, datetime,
	 * gallery, description, contact, promotion, website, related. It tints their text with the
	 * theme colours. It must run only once, because a second run would add duplicate rows.
	 */
	private void createLayout() {
//Add title layout
    	product_title_layout=inflater.inflate(R.layout.product_titlemaplayout, null);
    	// Rows inflated with a null parent lose their XML layout params, so a fixed row height is
    	// set by hand here.
    	product_title_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, product_info_row_height));
        title = (TextView) product_title_layout.findViewById(R.id.productTitle);
        location = (TextView) product_title_layout.findViewById(R.id.productLocation);
        viewmap = (TextView) product_title_layout.findViewById(R.id.productViewMap);
        product_info_layout.addView(product_title_layout);
        title.setTextColor(titleColor);
        viewmap.setTextColor(titleColor);
        location.setTextColor(textColor);
    
//Add datetime layout
        product_datetime_layout=inflater.inflate(R.layout.product_datetimelayout, null);
    	// An event's date row can hold several lines of schedule text, so it wraps its content;
    	// for other products it keeps the fixed row height.
    	product_datetime_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,isEvent? LayoutParams.WRAP_CONTENT: product_info_row_height));
        scheduleTitle = (TextView) product_datetime_layout.findViewById(R.id.scheduleTitle);
        scheduleTextView = (TextView) product_datetime_layout.findViewById(R.id.scheduleTextView);
        scheduleTitle.setTextColor(titleColor);
        scheduleTextView.setTextColor(textColor);
        product_info_layout.addView(product_datetime_layout);
     
//Add gallery layout
        product_gallery_layout=inflater.inflate(R.layout.product_gallerylayout, product_info_layout, false);
        product_info_layout.addView(product_gallery_layout);
        
//Add description layout
        product_description_layout=inflater.inflate(R.layout.product_descriptionlayout, null);
        product_info_layout.addView(product_description_layout);
        // The activity-wide findViewById finds this view only after the row has been added to the
        // content hierarchy, which is why each lookup follows its addView. The title row's views
        // are instead looked up on the inflated view itself.
        description = (TextView) findViewById(R.id.productDescription);
        description.setTextColor(textColor);
        
//Add contactinfo layout        
        product_contactinfo_layout=inflater.inflate(R.layout.product_contactinfolayout, null);
    	product_contactinfo_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        product_info_layout.addView(product_contactinfo_layout);
        contactTitle = (TextView) findViewById(R.id.productContactTitle);
        contactTitle.setTextColor(titleColor);
        // The star is tinted here; updateFavoriteButtonStatus looks it up again to set its text.
        favoritStar = (TextView) findViewById(R.id.favoriteStar);
        favoritStar.setTextColor(titleColor);
        tel = (TextView) findViewById(R.id.productTel);
        tel.setTextColor(textColor);
        tel_label = (TextView) findViewById(R.id.productTelLabel);
        tel_label.setTextColor(textColor);
        email = (TextView) findViewById(R.id.productEmail);
        email.setTextColor(textColor);
        email_label = (TextView) findViewById(R.id.productEmailLabel);
        email_label.setTextColor(textColor);
        mob = (TextView) findViewById(R.id.productMob);
        mob.setTextColor(textColor);
        mob_label = (TextView) findViewById(R.id.productMobLabel);
        mob_label.setTextColor(textColor);
        
//Add promotion layout
        product_promotion_layout=inflater.inflate(R.layout.product_promotionlayout, null);
    	product_promotion_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, product_info_row_height));
        product_info_layout.addView(product_promotion_layout);
        promotion = (TextView) findViewById(R.id.productPromotion);
        promotion.setTextColor(textColor);
		TextView promotionTitle = (TextView) findViewById(R.id.productPromotionTitle);
		promotionTitle.setTextColor(titleColor);

//Add website layout
        product_website_layout=inflater.inflate(R.layout.product_websitelayout, null);
    	product_website_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, product_info_row_height));
        product_info_layout.addView(product_website_layout);
        website = (TextView) findViewById(R.id.productWebsite);
        website.setTextColor(textColor);
		websiteTitle = (TextView) findViewById(R.id.productWebsiteTitle);
		websiteTitle.setTextColor(titleColor);
        
//Add relatedproducts layout
        product_relatedproducts_layout=inflater.inflate(R.layout.product_relatedproducts, null);
    	product_relatedproducts_layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, product_info_row_height));
        product_info_layout.addView(product_relatedproducts_layout);
		relatedProdutsLabel = (TextView) findViewById(R.id.productRelatedProductsTitle);
        relatedProdutsLabel.setTextColor(titleColor);

        // Marks the rows as built so later fills skip straight to updateLayoutContent.
        hasLayout = true;
	}

    /**
     * Copies the current product into the rows, showing or hiding each section by whether it has
     * data. Each visible section takes the next alternating background; a hidden section takes
     * none. Apart from promotion, the product's string fields are read without null checks.
     */
    private void updateLayoutContent() {

        altbackground = false;
        if(product!=null){
            if(product.name!=null){
                product_title_layout.setBackgroundDrawable(getBackgroundColor());
                // Builds "street, postalcode postalarea" from whichever parts are present; for
                // example "Main St 1", 12345 and "Town" give "Main St 1, 12345 Town". A postal
                // code of 0 or less is left out.
                String locationString= "";
                if(product.street.length() > 0){locationString+= product.street +", ";}
                if(product.postalcode > 0){locationString+= product.postalcode +" ";}
                if (product.postalarea.length() > 0) {
                    locationString+= product.postalarea;
                }
                location.setText(locationString);
                // The map link is wired only when both coordinates are real numbers; otherwise the
                // "view map" text is hidden and the title row is not clickable.
                if (!(Double.isNaN(product.latitude) || Double.isNaN(product.longitude))) {
                    product_title_layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent mapIntent = new Intent(ProductActivity.this, ProductMap.class);
                            ArrayList<Product> products = new ArrayList<>();
                            products.add(product);
                            mapIntent.putExtra("products", products);
                            mapIntent.putExtra("productID",product.productID);
                            startActivity(mapIntent);
                        }
                    });


                } else {
                    product_title_layout.findViewById(R.id.productViewMap).setVisibility(RelativeLayout.GONE);
                }
                title.setText(product.name);
                product_title_layout.setVisibility(RelativeLayout.VISIBLE);

            } else {
                product_title_layout.setVisibility(RelativeLayout.GONE);
            }

            //TIMETABLE
            productSchedule = product.getRelevantSchedule();
            if (productSchedule.size() > 0) {
                // first schedule with a date, otherwise the last one with a location
                int location_index = -1;
                int schedule_len = productSchedule.size();
                for (int i = 0; i < schedule_len; i++) {
                    Schedule sch = productSchedule.get(i);
                    if (sch.fromdate.length() > 0 || sch.todate.length() > 0) {
                        location_index = i;
                        break;
                    }
                    if (sch.location.length() > 0) {
                        location_index = i;
                    }
                }
                
                if (productSchedule.size() > 0) {
                    product_datetime_layout.setBackgroundDrawable(getBackgroundColor());
                    // The timetable screen gets the product through DataStorage's product cache,
                    // which is cleared and then set just before launch.
                    product_datetime_layout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent dateIntent = new Intent(ProductActivity.this, ProductTimeTableActivity.class);
                            dataStorage.getInstance().clearProductCache(); //empty cache before loading new.
                            dataStorage.getInstance().setProductCache(product);
                            startActivity(dateIntent);
                        }
                    }); 
                    // For events, the chosen schedule's location replaces the address text, even
                    // if that location is empty.
                    if(isEvent){
						if (location!=null && location_index > -1){
							location.setText(productSchedule.get(location_index).location);
						}
                        // Each schedule becomes a date line and, if it has times or weekdays, a
                        // second line, and a newline separates it from the previous schedule's
                        // text. For example, dates "1 Jan" to "3 Jan", times "10:00" to "12:00"
                        // and days Mon, Tue give "1 Jan - 3 Jan\n10:00 - 12:00 Mon Tue ".
                        String formatted_date = "";
                        for (Schedule sch : productSchedule) {
                            if (formatted_date != "") {
                                formatted_date += "\n";
                            }
                            if (sch.fromdate.length() > 0) {
                                formatted_date += sch.fromdate;
                            }
                            if (sch.fromdate.length() > 0 && sch.todate.length() > 0) {
                                formatted_date += " - ";
                            }
                            if (sch.todate.length() > 0) {
                                formatted_date += sch.todate;
                            }
                            if (sch.fromtime.length() > 0 || sch.totime.length() > 0 || sch.daysofweek.size() > 0) {
                                formatted_date += "\n";
                            }
                            if (sch.fromtime.length() > 0) {
                                formatted_date += sch.fromtime;
                            }
                            if (sch.fromtime.length() > 0 && sch.totime.length() > 0) {
                                formatted_date += " - ";
                            }
                            if (sch.totime.length() > 0) {
                                formatted_date += sch.totime;
                            }
                            // && binds tighter than ||, so the space is added when there is a from
                            // time, or when there are both a to time and weekdays.
                            if (sch.fromtime.length() > 0 || sch.totime.length() > 0 && sch.daysofweek.size() > 0) {
                                formatted_date += " ";
                            }
                            for (String day : sch.daysofweek) {
                                formatted_date += day + " ";
                            }
                        }
                        // If no schedule contributed any text, the text view is hidden but the
                        // clickable date row stays visible.
                        if (formatted_date.length() > 0) {
                            scheduleTextView.setText(formatted_date);
                        } else {
                            scheduleTextView.setVisibility(RelativeLayout.GONE);
                        }
                    }else{
                        // For other products, only the clickable row linking to the timetable is
                        // shown, without schedule text.
                        scheduleTextView.setVisibility(RelativeLayout.GONE);
                    }
                } else if (location_index > -1) {
                    location.setText(productSchedule.get(location_index).location);
                }
                product_datetime_layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                product_datetime_layout.setVisibility(RelativeLayout.GONE);
            }

            //GALLERY
            if (product.numberOfImages()>0) {
                Drawable backGroundColor = getBackgroundColor();
                product_gallery_layout.setBackgroundDrawable(backGroundColor);
                LinearLayout list = (LinearLayout)findViewById(R.id.imageList);
                list.setBackgroundDrawable(backGroundColor);
                // Clearing the strip first stops a second fill from appending a duplicate set of
                // images.
                list.removeAllViews();
                // Each thumbnail is 134dp tall with its width following the image's aspect ratio,
                // centred vertically, with a 10dp left margin.
                final LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(134*density));
                imageLayoutParams.gravity= Gravity.CENTER_VERTICAL;
                imageLayoutParams.setMargins((int)(10*density),0, 0, 0);
                for (int i=0 ; i < product.numberOfImages(); i++) {
                final int index = i;
                    final ImageView imageView = new ImageView(this);
                    imageView.setLayoutParams(imageLayoutParams);
                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ScaleType.FIT_CENTER);
                    imageView.setBackgroundResource(R.drawable.shadow);
                    // Each image stays hidden until Picasso reports success, so a failed load
                    // leaves no empty frame in the strip.
                    imageView.setVisibility(RelativeLayout.GONE);
                    list.addView(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            JSONArray images = new JSONArray();
                            final int count = product.numberOfImages();
                            try {

                                for (int i=0; i < count; i++) {
                                    JSONObject json = new JSONObject();
                                    json.put("url",product.imageList.get(i));
                                    json.put("copyright",product.imageCopyrightList.get(i));
                                    images.put(json);
                                }
                                Intent intent = new Intent(mContext,ProductGalleryDetails.class);
                                intent.putExtra("images", images.toString());
                                intent.putExtra("selected", index);
                                startActivity(intent);
                            } catch (JSONException e) {
                                Log.e(TAG, "Could not create gallery intent", e);
                            }

                        }
                    });

                    // Picasso loads asynchronously; the callback shows the view on success, and
                    // onError leaves it hidden.
                    Picasso.with(this).load(product.imageList.get(i)).into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageView.setVisibility(RelativeLayout.VISIBLE);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
                product_gallery_layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                product_gallery_layout.setVisibility(RelativeLayout.GONE);
            }

            //DESCRIPTION
            if (product.description.length() > 0) {
                product_description_layout.setBackgroundDrawable(getBackgroundColor());
                product_description_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent descriptionIntent = new Intent(ProductActivity.this, ProductDescriptionDetails.class);
                        descriptionIntent.putExtra("description", product.description);
                        startActivity(descriptionIntent);
                    }
                });
                // The row shows the description rendered from HTML; the detail screen receives the
                // raw string.
                description.setText(Html.fromHtml(product.description));
                product_description_layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                product_description_layout.setVisibility(RelativeLayout.GONE);
            }

            // The contact row shows when any one of phone, mobile or email is present; each field
            // and its label are then shown or hidden on their own.
            if (product.mob.length() > 0 || product.tel.length() > 0 || product.email.length() > 0) {
                product_contactinfo_layout.setBackgroundDrawable(getBackgroundColor());
                // Unlike the timetable row, this sets the product cache without clearing it first.
                product_contactinfo_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent contactIntent = new Intent(ProductActivity.this, ProductContactInfoDetails.class);
                        dataStorage.getInstance().setProductCache(product);
                        startActivity(contactIntent);
                    }
                }); 
                if (product.tel.length() > 0) {
                    tel.setVisibility(RelativeLayout.VISIBLE);
                    findViewById(R.id.productTelLabel).setVisibility(RelativeLayout.VISIBLE);
                    tel.setText(product.tel);
                } else {
                    tel.setVisibility(RelativeLayout.GONE);
                    findViewById(R.id.productTelLabel).setVisibility(RelativeLayout.GONE);
                }
                if (product.mob.length() > 0) {
                    mob.setVisibility(RelativeLayout.VISIBLE);
                    findViewById(R.id.productMobLabel).setVisibility(RelativeLayout.VISIBLE);
                    mob.setText(product.mob);
                } else {
                    mob.setVisibility(RelativeLayout.GONE);
                    findViewById(R.id.productMobLabel).setVisibility(RelativeLayout.GONE);
                }
                if (product.email.length() > 0) {
                    email.setVisibility(RelativeLayout.VISIBLE);
                    findViewById(R.id.productEmailLabel).setVisibility(RelativeLayout.VISIBLE);
                    email.setText(product.email);
                } else {
                    email.setVisibility(RelativeLayout.GONE);
                    findViewById(R.id.productEmailLabel).setVisibility(RelativeLayout.GONE);
                }
                product_contactinfo_layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                product_contactinfo_layout.setVisibility(RelativeLayout.GONE);
            }

            //PROMOTION
            if (product.promotion!=null && product.promotion.length() > 0) {
                product_promotion_layout.setBackgroundDrawable(getBackgroundColor());
                promotion.setText(product.promotion);
                product_promotion_layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                product_promotion_layout.setVisibility(RelativeLayout.GONE);
            }
            
            //WEB
            if (product.web.length() > 0) {
                product_website_layout.setBackgroundDrawable(getBackgroundColor());
                product_website_layout.setOnClickListener(new OnClickListener() {                
                    @Override
                    public void onClick(View arg0) {
                        String url = product.web;
                        if (!url.startsWith("http")) {
                            url = "http://"+url;
                        }                    
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                    } 
                }); 
                website.setText(product.web);
                product_website_layout.setVisibility(RelativeLayout.VISIBLE);
            } else {
                product_website_layout.setVisibility(RelativeLayout.GONE);
            }
            
            //RELATEDPRODUCTS
            if (!product.relatedProducts.isEmpty()) {
                product_relatedproducts_layout.setBackgroundDrawable(getBackgroundColor());
                product_relatedproducts_layout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent relatedProductIntent = new Intent(ProductActivity.this, RelatedActivity.class);
                        dataStorage.getInstance().setProductCache(product);
                        startActivity(relatedProductIntent);
                    }                    
                }); 
                // The label shows the number of related products; the list screen reads the
                // product from the cache.
                relatedProdutsLabel.setText(getString(R.string.label_format_related_products,product.relatedProducts.size()));
                product_relatedproducts_layout.setVisibility(RelativeLayout.VISIBLE);
            }else  {
                product_relatedproducts_layout.setVisibility(RelativeLayout.GONE);
            }

            // All data is filled
            filledData = true;
            enableTextView(shareLabel,shareTouchListener);
            updateFavoriteButtonStatus();

        }
    }
	
	/**
	 * Builds the rows on the first call and refreshes their contents on every call; it runs on the
	 * UI thread from onProgressUpdate.
	 */
	private void filldata() {

		  if (!hasLayout) {
			  createLayout();
		  }

		  updateLayoutContent();
		  
	}
	
	/**
	 * Toggles the flag and then returns a colour, so the first call after a reset gives
	 * "tableBackgroundAlternate", the second "tableBackground", and so on. Both fall back to
	 * white.
	 */
	private Drawable getBackgroundColor() {
        altbackground=!altbackground;
        if(altbackground) {
             return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
        } else {
            return theme.getSelectableColor("tableBackground", Color.WHITE);
        }
	}

	/**
	 * Does the same as the share listener's ACTION_UP: it shares the product currently held.
	 */
	public void shareButtonClick(View v) {
		ShareProductUtil.shareProduct(activity, product);
	}

    /**
     * Rechecks the favorite state on every return to this screen, for example after
     * AddFavoriteActivity, but only once data is filled, since the label and star are set up by
     * then.
     */
    @Override
    protected void onResume() {
        if (filledData) {
            updateFavoriteButtonStatus();
        }
        super.onResume();
    }

    /**
     * Fetches the product off the UI thread in up to two queries and publishes each result.
     * onProgressUpdate then fills the activity or closes it.
     */
    private class downloadProductData extends AsyncTask<Integer, Product, Void> {
        private WeakReference<ProductActivity> activityReference;
        /**
         * Written on the background thread and read in onProgressUpdate on the UI thread. It
         * records which fetch state the second query used.
         */
        private State currentState=State.OFFLINE;

        /**
         * A null activity becomes an empty weak reference, so get() returns null and every update
         * is ignored.
         */
        public downloadProductData(ProductActivity productActivity) {
            if (productActivity != null) {
                activityReference = new WeakReference<ProductActivity>(productActivity);
            } else {
                activityReference = new WeakReference<ProductActivity>(null);
            }
        }

        /**
         * The first query runs in the OFFLINE fetch state. A hit is published, recorded in history
         * and followed by an ONLYCHANGES query; a miss is followed by an ONLINE query. The second
         * result is published even if null, so the UI can tell when both attempts failed.
         */
        @Override
        protected Void doInBackground(Integer... productIDs) {
            Product result;
            Restful_query rest_query = new Restful_query(mContext);
            rest_query.setFetchState(currentState);
            result = rest_query.queryProduct(productIDs[0]);
            if (result != null) {
                publishProgress(result);
                DBHandler.getInstance().updateHistory(getContentResolver(), result);
                currentState = State.ONLYCHANGES;
            } else {
                currentState =State.ONLINE;
            }
            rest_query.setFetchState(currentState);
            result = rest_query.queryProduct(productIDs[0]);
            publishProgress(result);
            if (result != null) {
                DBHandler.getInstance().updateHistory(getContentResolver(), result);
            }
            return null;
        }

        /**
         * Runs on the UI thread once per published result, at most twice.
         */
        @Override
        protected void onProgressUpdate(Product... values) {
            super.onProgressUpdate(values);
            ProductActivity activity = activityReference.get();
            if (activity != null) {
                // A null result closes the screen only when the second query ran ONLINE, meaning
                // the first found nothing. A null after a successful first result is ignored, so
                // the first product stays on screen.
                if (values[0] == null && currentState == State.ONLINE) {
                    Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.status_error_fetching_results), Toast.LENGTH_SHORT);
                    toast.show();
                    activity.finish();  // nothing to show, close the activity
                } else if (values[0] != null) {
                    // The newest non-null result replaces the shown product, and filldata redraws
                    // every row from it.
                    product = values[0];
                    filldata();
                    // The spinner is hidden after the first product is drawn; the check avoids
                    // setting it to GONE again on the second delivery.
                    if(progresslayout.getVisibility()!=RelativeLayout.GONE){
                        progresslayout.setVisibility(RelativeLayout.GONE);
                    }
                }
            }
        }
    }
}
