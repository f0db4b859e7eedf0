/*
 * Shows the nearest product of the first top category together with a compass needle that points
 * to it. Play services location updates feed currentLocation. The first fix, or a move past a
 * small threshold, calls updateWidget, which downloads at most once a minute through a
 * DownloadLocationDataTask; the result returns through setLocation. Accelerometer and magnetic
 * readings, corrected by magnetic declination, give the device heading, and both needles rotate by
 * the bearing to the product minus that heading. GPS-only aiming is used just until the first
 * sensor-based update. resume connects the location client and registers the sensor listener, and
 * pause undoes both.
 */
package se.norrotec.mobil.widget.location;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Calendar;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.database.DBContentProvider;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.widget.Widget;
import se.lanteno.dynapp.statistics.StatsRegister;

/**
 * The LocationWidget class is a widget whose purpose is to calculate and set
 * the angle of a compass object that points towards the product set in
 * {@link #setLocation(Product)}.
 * 
 */
public class LocationWidget extends Widget implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {
	
	private final static String tag = LocationWidget.class.getSimpleName();
	/**
	 * Measured in degrees and checked per axis. A move of 0.0005 in latitude and 0.002 in
	 * longitude triggers a download, because the longitude change exceeds 0.001.
	 */
	private static final Double LOCATION_WIDGET_USER_MOVEMENT_THRESHOLD = 0.001;

	/**
	 * Update kinds passed to updateCompass: COMPASS_UPDATE comes from the sensors, GPS_UPDATE from
	 * location fixes.
	 */
	private static final int COMPASS_UPDATE = 0;
	private static final int GPS_UPDATE = 1;

	@Override
	public String getWidgetTag() {
		return tag;
	}
	
	//---------------------------------------------------------------------------------------------------
	// Location
	//---------------------------------------------------------------------------------------------------

	/** The last updated location */
	private Location lastUpdatedLocation;
	/** The current location */
	private Location currentLocation;
	/** Last time the widget was updated in MS */
	private Long lastUpdate = 0L;
	/** The current categories */
	private ArrayList<Category> categorys;
	/** Are we currently downloading */
	private boolean downloading;

	
	private static final String TAG = LocationWidget.class.getSimpleName();
    private final LocationClient mLocationClient;
	
	/**
	 * Launches ProductActivity for the product in the widget. Activates when
	 * user touches the widget.
	 */
	private OnClickListener touchLocationListener = new OnClickListener() {
		// Opens the page of the product last set by setLocation; the widget is visible only while
		// that product is non-null.
		public void onClick(View v) {
			StatsRegister.getInstance(getContext()).registerActionNow("widget-Location", "" + product.productID);
			
			Intent intent = new Intent().setClass(getContext(),ProductActivity.class);
			intent.putExtra("productID", product.productID);
			getContext().startActivity(intent);
		}
	};
	
	  LocationListener listener = new LocationListener() {

		  @Override
		  public void onLocationChanged(Location location) {
			  currentLocation =  location;
			  // lastUpdatedLocation is set only once downloadLocationData actually builds a
			  // request, so until then every fix takes this branch.
			  if(lastUpdatedLocation == null) {
				  Log.d(tag, "Got first location.");
				  updateWidget();
			  } else if(Math.abs(currentLocation.getLatitude() - lastUpdatedLocation.getLatitude()) > LOCATION_WIDGET_USER_MOVEMENT_THRESHOLD ||
			   			Math.abs(currentLocation.getLongitude() - lastUpdatedLocation.getLongitude()) > LOCATION_WIDGET_USER_MOVEMENT_THRESHOLD) {
	  				updateWidget();
			  } else {
				  // Small moves don't fetch again; they only re-aim the needle from the GPS
				  // bearing.
				  updateCompass(GPS_UPDATE);

			  }
		  }
	};

	public LocationWidget(Context context, ViewGroup miniContainer) {
		super(context);
        // Created here with this as both callbacks, but it does not connect until resume.
        mLocationClient = new LocationClient(getContext(), this, this);

        mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	    // Categories are read once at construction; downloadLocationData uses only the first one.
	    categorys = DBHandler.getInstance().getTopCategories(context.getContentResolver());
		initialize(miniContainer);
	}
	
   @Override
    public void resume() {
        super.onAttachedToWindow();
        
        // Connecting completes asynchronously; onConnected then requests location updates.
        mLocationClient.connect();
        // Both sensors are needed to build the rotation matrix.
        mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        // One listener serves both sensors; onSensorChanged tells the readings apart by sensor
        // type.
        mSensorManager.registerListener(mListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void pause() {
        super.onDetachedFromWindow();
        
        mLocationClient.disconnect();
        // Unregisters the listener from both sensors in one call.
        mSensorManager.unregisterListener(mListener);
    }

	private void themeWidget() {
		TextView mainLabel = (TextView) findViewById(R.id.locationLabel);
	
		mainLabel.setTextColor(theme.getColor("tableText", Color.BLACK));
	
		TextView optionalLabel = (TextView) findViewById(R.id.locationClosebyLabel);
	
		optionalLabel.setTextColor(theme.getColor("title", Color.BLACK));
	
		TextView label = (TextView) minimizedView.findViewById(R.id.locationLabel);
		label.setTextColor(theme.getColor("tableText", Color.BLACK));
	
	}

	private void initialize(ViewGroup miniContainer) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.locationwidget, this, true);
		
		// Register the compass needles
	    compassNeedle = (ImageView) findViewById(R.id.compass_needle);
	    
	    // Not attached to the container; the container's owner must add minimizedView.
	    minimizedView = inflater.inflate(R.layout.locationwidgetminimized, miniContainer, false);
	    miniatureCompassNeedle = (ImageView) minimizedView.findViewById(R.id.compass_needle);
	    
	    this.setFocusable(true);
	    this.setClickable(true);
	    // Stays hidden until setLocation receives a non-null product.
	    this.setVisibility(View.GONE);
		
		themeWidget();
	    setOnClickListener(touchLocationListener);
	    minimizedView.setOnClickListener(touchLocationListener);
	}
	
	/**
	 * Allows at most one download per 60 seconds, counted from the last non-null result in
	 * setLocation. Because lastUpdate starts at 0, the first call passes. A failed download leaves
	 * lastUpdate unchanged, so the next call may retry at once.
	 */
	private void downloadLocationData() {
		// Check if last update was at least 60 sec ago
		if (Calendar.getInstance().getTimeInMillis() - lastUpdate >= 60000) {
			if(currentLocation == null) {
				Log.d(tag, "No current location skipping download.");
				return;
			}
			
			Log.d(tag, "Downloading location data.");
			// Recorded before the download, so the movement threshold is measured from where the
			// last request was made.
			lastUpdatedLocation = currentLocation;

			String server_protocol = context.getResources().getString(R.string.server_protocol);
			String server_host = context.getResources().getString(R.string.server_host);
			String server_path = context.getResources().getString(R.string.server_path);
			String guideId = Configuration.getInstance(context).getGuideId();
			String query_products = context.getResources().getString(R.string.query_products);
			String databaseLocale = DBContentProvider.getDatabasLocale();
	        
			if (categorys != null && categorys.size() > 0) {
				Long categoryID = (categorys.get(0)).id;
				
				// Construct URL
				String url = server_protocol + server_host + server_path + guideId + "/" + query_products + "?lang=" + databaseLocale + "&latPos=" + currentLocation.getLatitude() + "&longPos=" + currentLocation.getLongitude() + "&catId=" + categoryID + "&orderBy=Distance&limit=1&scope=Summary";

				// The query asks the server for one product ordered by distance; the parser still
				// picks the nearest of whatever comes back.
				Log.d(tag, "Updating with url: " + url);
				
				// Download data
				downloadLocationDataTask = new DownloadLocationDataTask(this, currentLocation);
				// execute runs the task's onPreExecute on this thread, setting the downloading
				// flag before the background work starts.
				downloadLocationDataTask.execute(url);
				
			} else {
				Log.e(tag, "Unable to find categories.");
			}
		}

	}
	private DownloadLocationDataTask downloadLocationDataTask;
	
	

	/**
	 * Called from the DownloadLocationDataTask to update the product of this widget.
	 * 
	 * @param result
	 */
	public void setLocation(Product result) {
		// Called on the UI thread from the task's onPostExecute. A null result hides the widget
		// and leaves lastUpdate alone.
		product = result;
		if (product != null) {
			lastUpdate = Calendar.getInstance().getTimeInMillis();
			
			updateViews();
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}
	
	private void updateViews() {
		setNameInTextView((TextView)findViewById(R.id.locationLabel));
		setNameInTextView((TextView)minimizedView.findViewById(R.id.locationLabel));
	}
	
    //---------------------------------------------------------------------------------------------------
    // Compass
    //---------------------------------------------------------------------------------------------------
	private Product product = null;
	/**
	 * Holds the device heading in degrees (azimuth plus declination), written by the sensor
	 * listener and subtracted in updateCompass.
	 */
	private double bearing = 0.0;
    private ImageView miniatureCompassNeedle = null;
    private ImageView compassNeedle = null;
    /**
     * Set on the first sensor-based update; after that, GPS updates no longer move the needle.
     */
    private boolean hasCompass = false;
    private boolean isupdatingcompass = false;
    /**
     * The last angle applied, in whole degrees; the next animation starts from it.
     */
    private int oldAngle = 0;
	/**
	 * getRotationMatrix accepts 9- or 16-element arrays; getOrientation reads the 4x4 form as
	 * well.
	 */
	private float[] inR = new float[16];
    private float[] I = new float[16];
    private float[] gravity = new float[3];
    private float[] geomag = new float[3];
    private float[] orientVals = new float[3];
	private SensorManager mSensorManager;
    private double orientation;
    
	private final SensorEventListener mListener = new SensorEventListener() {
	    public void onSensorChanged(SensorEvent event) {
	       switch(event.sensor.getType()) {
	       case Sensor.TYPE_ACCELEROMETER:
	          // Copied because the framework may reuse the event's values array for later events.
	          gravity = event.values.clone();
	          break;
	       case Sensor.TYPE_MAGNETIC_FIELD:
	          geomag = event.values.clone();
	          break;
	       }
	       
	       // Make sure we have all the values.
	       if(gravity != null && geomag != null && currentLocation != null) {
		       // Returns false while the readings are unusable, for example while a zero-filled
		       // array has not yet been replaced by a real reading. In that case nothing is
		       // updated.
		       boolean success = SensorManager.getRotationMatrix(inR, I,gravity, geomag);
		       if (success) {
		          SensorManager.getOrientation(inR, orientVals);
		          // orientVals[0] is the azimuth in radians relative to magnetic north.
		          orientation = Math.toDegrees(orientVals[0]);
		          GeomagneticField gmf = new GeomagneticField(
		        		  (float) currentLocation.getLatitude(),
		        		  (float) currentLocation.getLongitude(),
		        		  (float) currentLocation.getAltitude(),
		        		  System.currentTimeMillis());
		          
		          // Adding the declination turns magnetic heading into true heading; for example,
		          // an azimuth of 10 with a declination of 5 gives 15.
		          orientation += gmf.getDeclination();
		          
		          bearing = orientation;
		          updateCompass(COMPASS_UPDATE);
		       }
	       }
	    }
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    }
	 };
    
    /**
     * Points the compass towards the product, using either the compass
     * sensors or the gps direction.
     * 
     * @param updateType
     */
    private void updateCompass(int updateType) {
		// Nothing happens until both a location fix and a product exist.
		if (currentLocation != null && product != null) {	
			if(updateType == COMPASS_UPDATE) {
				hasCompass = true;
				Location l = new Location("");
				l.setLatitude(product.latitude);
				l.setLongitude(product.longitude);
				
				// bearingTo gives degrees east of true north. Subtracting the heading makes the
				// angle relative to the device's top: a product at 90 with a heading of 30 gives
				// 60.
				setCompass(currentLocation.bearingTo(l) - bearing);
			} else if (updateType == GPS_UPDATE) {
				if(hasCompass) {
					Log.d(tag, "Ignoring gps direction as compass is pressent.");
				} else {
					Location l = new Location("");
					l.setLatitude(product.latitude);
					l.setLongitude(product.longitude);
					
					// Without sensors, the angle is relative to north rather than to the device.
					setCompass(currentLocation.bearingTo(l));
				}
			} else {
				Log.d(tag, "Unknown update type");
			}
		} 
	}
	
	
	/**
	 * Sets the rotational angle of the compass.
	 * 
	 * @param rotation
	 *            angle towards compass object
	 */
	private void setCompass(double rotation) {
		// The flag is reset on both branches below before the method returns.
		if (this.isupdatingcompass == false) {
			this.isupdatingcompass = true; // MUTEX variable to avoid flickers

			// Shift negative angles into the positive range before rounding.
			int newAngle = (int) Math.round(rotation < 0 ? rotation + Math.toDegrees(2*Math.PI) : rotation);

			// If the oldAngle is the same as the new angle don't bother updating the image
			if (this.oldAngle != newAngle) {
				
				// Animate the needle
				compassNeedle.setAnimation(rotatingAnimation(oldAngle, newAngle, compassNeedle));
				// setAnimation only attaches the animation; invalidate triggers the redraw that
				// runs it. The needle animates from oldAngle to newAngle, so going from 350 to 10
				// sweeps back through 340 degrees.
				compassNeedle.invalidate();
				
				miniatureCompassNeedle.setAnimation(rotatingAnimation(oldAngle, newAngle, miniatureCompassNeedle));
				miniatureCompassNeedle.invalidate();
				
				// Update the MUTEX variable and angle state variable (last up to date rotational angle).
				this.oldAngle = newAngle;
				this.isupdatingcompass = false;
			} else {
				this.isupdatingcompass = false;
            }
		}
	}
	
    /**
     * Creates a RotateAnimation object which animates rotation of a
     * View-object.
     *
     * @param from
     *            initial angle of rotation
     * @param to
     *            destination angle of rotation
     * @param view
     *            object to apply animation to
     * @return created RotateAnimation object
     */
    private Animation rotatingAnimation(int from, int to, View view) {
        // Pivots on the view's centre in pixels. Before layout the width and height are 0, so the
        // pivot is the corner.
        Animation animation = new RotateAnimation(from, to,
                view.getWidth() / 2, view.getHeight() / 2);
        // Keeps the needle at the final angle after the animation ends instead of snapping back.
        animation.setFillAfter(true);
        return animation;
    }
 
    
    //---------------------------------------------------------------------------------------------------
    // Updating widget
    //---------------------------------------------------------------------------------------------------
	@Override
	public void updateWidget() {
		// Skipped while a task started by this widget still holds the flag.
		if(!downloading) {
			downloadLocationData();
		}
	}

	private void setNameInTextView(TextView view) {
		if (product != null) {
			view.setText(product.name);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "Connected");
        LocationRequest locationRequest = LocationRequest.create();
        
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        
        // The interval is in milliseconds, so this asks for updates as often as the provider
        // allows.
        locationRequest.setInterval(5); // Update interval in ms

        mLocationClient.requestLocationUpdates(locationRequest, listener);
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "Disconnected");
		// Stops delivery to the listener that onConnected registered.
		mLocationClient.removeLocationUpdates(listener);					//Remove listener
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e(TAG, "Connection failed " + result.getErrorCode());
	}

	/**
	 * Read and written by DownloadLocationDataTask to keep downloads from overlapping.
	 */
	public boolean isDownloading() {
		return downloading;
	}

	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
}
