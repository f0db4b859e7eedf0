/*
 * Shows an HTML product description from the launching intent's "description" extra in a
 * transparent WebView over the theme's background gradient, with zoom controls that step the text
 * size between three levels. Any touch-down on the root layout, the scroll view or the WebView
 * fades the controls in and reschedules a delayed runnable that fades them out again after three
 * seconds. The zoom click listeners move mZoomLevel between 0 and 2, map it through getTextSize
 * and disable the button at whichever end is reached.
 */
package se.norrotec.mobil.product;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.ZoomControls;

import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Theme;

public class ProductDescriptionDetails extends Activity implements View.OnTouchListener{
	private WebView mWebViewDescription;
	private WebSettings mWebSettings;
	private View mScrollView;
	private View mRootLayout;
	/**
	 * Zoom step mapped by getTextSize. It starts at 1, which matches the NORMAL size set in
	 * onCreate, and the zoom buttons keep it within 0..2.
	 */
	private int mZoomLevel=1;
	private Handler zoomHandler = new Handler();
	/**
	 * Delay in milliseconds between the latest touch-down and hiding the zoom controls.
	 */
	private static final int DURATION = 3000;
	private static final int ANIMATION_TIME = 300;
	private ZoomControls zoomControls;
	private Animation mFadeIn;
	private Animation mFadeOut;
	/**
	 * Posted by onTouch. It fades the controls out and then removes them from layout.
	 */
	private Runnable hideZoomControls = new Runnable() {
		
		@Override
		public void run(){
			zoomControls.startAnimation(mFadeOut);
			zoomControls.setVisibility(View.GONE);
			zoomHandler.removeCallbacks(hideZoomControls);
		}
	};

	@Override
	protected void onCreate(Bundle icicle){
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.product_description_details);
		final Theme theme = Theme.getInstance(this);
		zoomControls = (ZoomControls)findViewById(R.id.product_description_zoom);
		mScrollView = findViewById(R.id.product_description_scrollview);
		mScrollView.setOnTouchListener(this);
		mRootLayout = findViewById(R.id.root_layout);
		mRootLayout.setOnTouchListener(this);
		mRootLayout.setBackgroundDrawable(theme.getBackgroundGradient(GradientDrawable.Orientation.TOP_BOTTOM));
		mWebViewDescription = (WebView) findViewById(R.id.product_description_details);
		mWebSettings = mWebViewDescription.getSettings();
		// Starts at NORMAL, the size getTextSize gives for the initial mZoomLevel of 1.
		mWebSettings.setTextSize(TextSize.NORMAL); 
		
		mWebViewDescription.setBackgroundColor(Color.TRANSPARENT);
		mWebViewDescription.setOnTouchListener(this);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			String description = extras.getString("description");
			if (description != null){
				// HTML collapses plain line breaks, so each newline becomes <br/>; for example
				// "a\nb" is shown on two lines.
				mWebViewDescription.loadDataWithBaseURL("http://",description.replace("\n", "<br/>"),"text/html","utf-8",null);
			}
		}
		
		// Hidden until the first touch-down shows them.
		zoomControls.setVisibility(ZoomControls.GONE);
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// For example, from 1 one click reaches 2 (LARGER) and disables zoom in. Zoom out
				// is re-enabled because the level is now above 0.
				mZoomLevel++;
				mWebSettings.setTextSize(getTextSize(mZoomLevel));
				zoomControls.setIsZoomOutEnabled(true);
				if(mZoomLevel == 2)
					zoomControls.setIsZoomInEnabled(false);
			}
		});
		
		zoomControls.setOnZoomOutClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mZoomLevel--;
				mWebSettings.setTextSize(getTextSize(mZoomLevel));
				zoomControls.setIsZoomInEnabled(true);
				if(mZoomLevel == 0)
					zoomControls.setIsZoomOutEnabled(false);
			}
		});
		
		 mFadeIn = new AlphaAnimation(0f, 1f);
	        mFadeIn.setDuration(ANIMATION_TIME); 
	 
	        mFadeOut = new AlphaAnimation(1f, 0f);
	        mFadeOut.setDuration(ANIMATION_TIME);
		
	}

	/**
	 * Maps a zoom step to a WebView text size. Any value outside 0..2 falls back to NORMAL.
	 */
	private TextSize getTextSize(int fontID) {
		TextSize textSize;
		switch (fontID) {
		case 0:
			textSize = TextSize.SMALLER;
			break;
		case 1:
			textSize = TextSize.NORMAL;
			break;
		case 2:
			textSize = TextSize.LARGER;
			break;
		default:
			textSize = TextSize.NORMAL;
			break;
		}
		return textSize;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			// Fades in only when the controls are hidden, so taps while they are showing don't
			// replay the animation.
			if (zoomControls.getVisibility() != View.VISIBLE) {
				zoomControls.startAnimation(mFadeIn);
			}
			zoomControls.setVisibility(View.VISIBLE);

		
			// Dropping the pending hide before posting a new one makes the three seconds count
			// from the latest touch-down.
			zoomHandler.removeCallbacks(hideZoomControls);
			zoomHandler.postDelayed(hideZoomControls, DURATION);
		}
		// Returning false leaves the event to the touched view, so scrolling and the WebView keep
		// working.
		return false;
	}

}
