/*
 * Hosts the home-screen widgets named in homescreen-configuration.json and lets the user switch
 * between the full list and a strip of miniatures. updateConfiguration reads the file through
 * DataProvider and rebuilds both containers from its widgets array; it runs at construction and
 * again whenever DataProvider reports a change for this layout's group. resume and pause forward
 * to every widget and start or stop a timer, which every WIDGET_DISPLAY_TIME milliseconds rotates
 * the miniatures on the UI thread so that a visible one comes first.
 */
package se.norrotec.mobil.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Theme;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;

public class WidgetLayout extends FrameLayout implements OnGroupChanged {
	private final static String TAG = WidgetLayout.class.getSimpleName();
	
	/**
	 * The value is in milliseconds, so each miniature stays in front for 10 seconds.
	 */
	public static final int WIDGET_DISPLAY_TIME = 10000;
	
	private static final String WIDGETS = "widgets";
	private boolean isMinimized;
	/**
	 * One ID per layout is used for register, listenFor and remove, so these calls refer to the
	 * same subscription.
	 */
	private final String groupId = UUID.randomUUID().toString();
	private LinearLayout container;
	private LinearLayout minimizedContainer;
	private List<Widget> widgets = new ArrayList<Widget>();
	private ImageButton button;
	private TimerTask scanTask;
	private boolean flipping;
	/**
	 * One Timer serves the layout's whole lifetime; stopFlip cancels only the task, so a later
	 * startFlip schedules a new task on this same timer.
	 */
	private Timer timer = new Timer ();

	
	/**
	 * The Handler is bound to the thread that constructs the view, which is where the timer posts
	 * its view changes.
	 */
	final Handler handler = new Handler();
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WidgetLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WidgetLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WidgetLayout(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.widget_layout, this);

		minimizedContainer = (LinearLayout) findViewById(R.id.minimizedWidgetContainer);
		container = (LinearLayout) findViewById(R.id.widgetContainer);
		
		button = (ImageButton) findViewById(R.id.toggleWidgetsButton);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		theme();
		
		// The configuration is loaded here, before the view is attached, but change notifications
		// start only once onAttachedToWindow registers the listener.
		updateConfiguration();
	}
	
	private void theme() {
		Theme theme = Theme.getInstance(getContext());
		
		// An alpha of 119 out of 255 makes the tint a little under half opaque.
		int mainColor = theme.getColorWithAlpha("tint", Color.WHITE, 119);
		if (!theme.useCustomExpandCollapse()) {
			button.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
		}
		ImageView divider = (ImageView) findViewById(R.id.expander_divider);
		divider.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Set up listener to be notified about changes to the configuration file
		DataProvider.register(getContext(), this, groupId);
		// Registering and then listening under the same group ID routes changes to this file back
		// through onGroupChanged.
		DataProvider.listenFor(getContext(), groupId, "homescreen-configuration.json");
	}
	
	private void toggle() {
		isMinimized = !isMinimized;
		// The button's selected state mirrors isMinimized, and exactly one of the two containers
		// is visible after each toggle.
		findViewById(R.id.toggleWidgetsButton).setSelected(isMinimized);
		minimizedContainer.setVisibility(isMinimized ? View.VISIBLE : View.GONE);
		container.setVisibility(isMinimized ? View.GONE : View.VISIBLE);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DataProvider.remove(getContext(), groupId);
	}
	
	private synchronized void updateConfiguration() {
		DataProvider dp = new DataProvider(getContext(), groupId);

		JSONObject json;
		try {			
			json  = new JSONObject(dp.getString("homescreen-configuration.json"));
		} catch (Exception e) {
			Log.e(TAG, "Failed to read configuration " + "homescreen-configuration.json");
			// When reading or parsing fails, the method returns before clearing anything, so the
			// widgets already shown stay in place.
			return;
		}
		// Both containers and the list are emptied before rebuilding, so a reload does not
		// duplicate widgets.
		container.removeAllViewsInLayout();
		minimizedContainer.removeAllViews();
		this.widgets.clear();
		
		JSONArray widgets = json.optJSONArray(WIDGETS);
		if(widgets != null) {
			for(int i = 0; i < widgets.length(); i++) {
				Widget widget = Widget.createWidget(getContext(), widgets.optString(i), minimizedContainer);
				// Names that createWidget rejects return null and are skipped without a
				// placeholder.
				if(widget != null) {
					Log.d(TAG, "Adding widget " + widgets.optString(i));
					// Each widget is updated once before it is shown.
					widget.updateWidget();
					this.widgets.add(widget);
					container.addView(widget);
					View minimizedView = widget.getMinimizedView();
					// A widget without a miniature appears only in the full container.
					if(minimizedView != null) {
						minimizedContainer.addView(minimizedView);
					}
				}
			}
		}
	}

	@Override
	public void onGroupChanged(String fileGroup) {
		updateConfiguration();
	}
	
	public void pause() {
		for(Widget w : widgets) {
			w.pause();
		}
		stopFlip();
	}
	
	public void resume() {
		for(Widget w : widgets) {
			w.resume();
		}
		startFlip();
	}
	
	public void startFlip() {
		// The flipping flag stops a repeated resume from scheduling a second rotation task.
		if(!flipping) {
			flipping = true;
			scanTask = new TimerTask() {
				
				@Override
				public void run() {
					
					handler.post(new Runnable() {

						@Override
						public void run() {
		
							if(widgets != null && widgets.size() > 0) {
								flipToNextWidgetMiniature();
							}
							
						}
					});
				}
			};
			// A zero delay makes the first rotation happen at once, followed by one every 10
			// seconds. The task runs on the Timer's own thread, which is why it posts the view
			// work to the handler.
			timer.schedule(scanTask,0,WIDGET_DISPLAY_TIME);
		}
	}
	
	public void stopFlip() {
		if(flipping)
		{
			flipping = false;
			// A cancelled TimerTask cannot be scheduled again, so startFlip always builds a new
			// one.
			scanTask.cancel();
		}
	}
	
	private void flipToNextWidgetMiniature() {
		// Flip views in minimized widget container
		int numChildren = minimizedContainer.getChildCount();
		
		if(numChildren==0){
			Log.d(TAG, "No minimized children");
			return;
		}
		
		// The first child moves to the end until a visible child is in front, with at most
		// numChildren moves. For children A (hidden), B and C, one move gives B, C, A and stops.
		// If no child is visible, numChildren moves restore the starting order.
		for(int i=0;i<numChildren;i++){ //numChildren retries
			View v = minimizedContainer.getChildAt(0);
			minimizedContainer.removeView(v);
			minimizedContainer.addView(v);
			
			v = minimizedContainer.getChildAt(0);
			
			if(v.getVisibility()==View.VISIBLE){
				break;
			}
		}
	}
}
