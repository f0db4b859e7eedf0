package se.norrotec.mobil.product;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Theme;

public class ProductGalleryDetails extends FragmentActivity {
	/**
	 * Bundle key for the page index. onSaveInstanceState writes it and onCreate reads it back.
	 */
	public static final String CURRENT = "current";
	private static final String TAG = ProductGalleryDetails.class.getSimpleName();
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_gallery_details);
		
		final View rootLayout = findViewById(R.id.root_layout);
        final View pageIndicatorLayout = findViewById(R.id.pageIndicator_layout);
        final Theme theme = Theme.getInstance(this);
        
        rootLayout.setBackgroundDrawable(theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM));
        
        pageIndicatorLayout.setBackgroundDrawable(theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		
		LinearLayout wrapper_layout = new LinearLayout(this);
		wrapper_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));


		viewPager = (ViewPager) findViewById(R.id.viewPager);
		try {
			// Text that isn't a JSON array throws JSONException, which is handled below by
			// finishing.
			final JSONArray images = new JSONArray(getIntent().getStringExtra("images"));
			viewPager.setAdapter(new ImagePagerAdapter(images, this));
			CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);
			pageIndicator.setSnap(true);
			pageIndicator.setViewPager(viewPager);
			
			int selected = getIntent().getIntExtra("selected", 0);
			// The saved index takes precedence over the intent's "selected", so after recreation
			// the gallery stays on the page the user swiped to.
			if (savedInstanceState != null) {
				selected = savedInstanceState.getInt(CURRENT, 0);
			}
			viewPager.setCurrentItem(selected);
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse images", e);
			finish();
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT, viewPager.getCurrentItem());
	}

	/**
	 * Each page is its own View. instantiateItem adds it to the container and returns it,
	 * isViewFromObject matches by identity, and destroyItem removes it.
	 */
	private static class ImagePagerAdapter extends PagerAdapter {
		private final JSONArray images;
		private final Context context;

		public ImagePagerAdapter(JSONArray images, Context context) {
			this.images = images;
			this.context = context;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View galleryImage = LayoutInflater.from(context).inflate(R.layout.gallery_image, container, false);
			final JSONObject item = images.optJSONObject(position);
			final ProgressBar progress = (ProgressBar) galleryImage.findViewById(android.R.id.progress);
			final View imageContainer = galleryImage.findViewById(R.id.imageContainer);
			final ImageView imageView = (ImageView) galleryImage.findViewById(R.id.image);
			final TextView textView = (TextView) galleryImage.findViewById(R.id.text);
			textView.setText("© " + item.optString("copyright", ""));
			container.addView(galleryImage);
			// Posting runs the load after the page has been through layout, so onSuccess can rely
			// on the ImageView's measured width and height.
			galleryImage.post(new Runnable() {
				@Override
				public void run() {
					Picasso.with(context).load(item.optString("url")).into(imageView, new Callback() {
						@Override
						public void onSuccess() {
							int actualHeight = imageView.getDrawable().getIntrinsicHeight();
							int actualWidth = imageView.getDrawable().getIntrinsicWidth();

							int imageViewHeight = imageView.getMeasuredHeight();
							// Keeps 20 dp of the height free. For example, a measured height of
							// 800 px at density 2.0 leaves 760 px.
							imageViewHeight = (int) (imageViewHeight - (20 * context.getResources().getDisplayMetrics().density));
							
							int imageViewWidth = imageView.getMeasuredWidth();

							// Image size divided by available size per axis. For example, a
							// 1000x500 image in a 500x760 area gives imageHeight of about 0.658
							// and imageWidth 2.0.
							double imageHeight = ((double) actualHeight) / imageViewHeight;
							double imageWidth = ((double) actualWidth) / imageViewWidth;

							// Scale the image to fit inside the view while keeping its aspect ratio
							int finalWidth, finalHeight;
							// The image is fitted to height only if its width at that height still
							// fits. For 1000x500 in 500x760, 1000/0.658 is about 1520, which is
							// not below 500, so width becomes 500 and height 500/2.0 = 250. For
							// 500x2000, the width at full height is about 190, so the result is
							// 190x760.
							if (actualWidth / imageHeight < imageViewWidth) {
								finalHeight = imageViewHeight;
								finalWidth = (int) (actualWidth / imageHeight);
							} else {
								finalWidth = imageViewWidth;
								finalHeight = (int) (actualHeight / imageWidth);
							}

							imageView.setLayoutParams(new RelativeLayout.LayoutParams(finalWidth, finalHeight));

							// The container is shown only after sizing, with the progress bar
							// covering the wait. onError only removes the progress bar and leaves
							// the container as the layout declares it.
							imageContainer.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onError() {
							progress.setVisibility(View.GONE);
						}
					});
				}
			});
			return galleryImage;
		}

		@Override
		public int getCount() {
			// Reports zero pages when there is no array.
			return images != null ? images.length() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
