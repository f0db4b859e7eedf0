/*
 * Base activity for screens that show products on a Google map, switching between the online map
 * and bundled offline tiles depending on network and asset availability. Subclasses call init()
 * after setContentView to build the buttons, balloon view and map fragment; onStart then fetches
 * the map and wires the scale view and info-window clicks, and onResume connects a location client
 * and picks online or offline mode. Markers are added through displayMarkers, which records each
 * marker's product ID so the custom balloon and the click handler can look the product up again.
 * Location updates from the client redraw the open balloon with a fresh distance.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.map.MapScaleView;
import se.norrotec.mobil.map.MapUtils;
import se.norrotec.mobil.map.OfflineTileProvider;
import se.norrotec.mobil.product.ProductActivity;

/**
 * Activity with map functionality
 */
public abstract class AbstractMapActivity extends FragmentActivity implements
		GoogleMap.OnCameraChangeListener, GoogleMap.InfoWindowAdapter,
		GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	private static final String TAG = AbstractMapActivity.class.getSimpleName();
	
	protected SupportMapFragment mapFragment;
	private GoogleMap map;
	
	private TileOverlay overlay;
	private OfflineTileProvider provider;
	
	private MapScaleView scaleView;
	private LocationClient locationClient = null;

	protected DrawableManager thumbnailManager;
	protected View mapBalloon;
	/**
	 * Maps the ID that Marker.getId returns to a product ID; displayMarkers fills it and
	 * getInfoWindow and the info-window click handler read it.
	 */
	protected Map<String, Integer> productMarkerMapping = new HashMap<String, Integer>();

	protected TextView offlineLabel;
	protected Button mapButton;
	protected Button satButton;

	/**
	 * True from onConnected until onDisconnected or a failed connection; removeLocationListener
	 * only unregisters while this holds.
	 */
	protected boolean connected = false;
	/**
	 * Latest location fix from the client, or null until one arrives.
	 */
	protected Location lastLocation = null;

	private LocationListener listener = null;

	/**
	 * Marker whose balloon was last built, kept so updateUserPosition can redraw it when the
	 * location changes.
	 */
	private Marker selectedMarker = null;

	private Product selectedProduct = null;

	
	// Initiates the map layout. Call this immediately after setContentView()
	protected void init() {
		Theme theme = Theme.getInstance(this);

		offlineLabel = (TextView) findViewById(R.id.offline_map_label);

		mapButton = (Button) findViewById(R.id.map_button_map);
		mapButton.setBackgroundDrawable(createStateListDrawable(theme));

		satButton = (Button) findViewById(R.id.map_button_satellite);
		satButton.setBackgroundDrawable(createStateListDrawable(theme));
		
		thumbnailManager = new DrawableManager(this);
		
		// One balloon view is inflated here and refilled for every marker by getInfoWindow.
		mapBalloon = getLayoutInflater().inflate(R.layout.mapballoon, null);

		provider = new OfflineTileProvider(this, getAssets());

		GoogleMapOptions options = new GoogleMapOptions();
		options.zoomControlsEnabled(false);
		options.tiltGesturesEnabled(false);
		options.rotateGesturesEnabled(false);
		options.compassEnabled(false);
		// The provider must exist before this line, because the offline branch of
		// getDefaultZoomLevel calls it.
		options.camera(CameraPosition.fromLatLngZoom(getCenter(), getDefaultZoomLevel()));

		mapFragment = SupportMapFragment.newInstance(options);
		
		getSupportFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).commit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// onResume creates a new client each time, so the disconnected one is dropped here.
		locationClient.disconnect();
		locationClient = null;
	}
	
	private void setMapOnline(boolean online) { 
		// Clearing first keeps at most one tile overlay on the map, whichever mode is chosen.
		removeOverlay();
		
		if(online) {
			// Coming from offline mode the type is NONE, so usesSatellite is false and the normal
			// map comes back.
			map.setMapType(usesSatellite() ? 
					GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			addOfflineOverlay();
		}
		
		// The map and satellite buttons only apply to online maps, so offline they are hidden and
		// the offline label is shown instead.
		mapButton.setVisibility(online ? View.VISIBLE : View.GONE);
		satButton.setVisibility(online ? View.VISIBLE : View.GONE);

		offlineLabel.setVisibility(online ? View.GONE : View.VISIBLE);
	}

	/**
	 * get the desired zoom level from the current intent. Override this to change the behavior.
	 */
	protected int getDefaultZoomLevel() {
		int zoom;
		// With a product ID the view spans about 250 m, otherwise twice the configured search
		// radius. Offline, the same preferred level goes to the tile provider together with the
		// position and screen density, and the provider's answer is used.
		if(shouldShowOnlineMap()) {
			if(getIntent().hasExtra("productID")) {
				zoom = zoomLevelForDistance(250);
			} else {
				zoom = getDestinationZoom();
			}
		} else {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			if(getIntent().hasExtra("productID")) {
				Product prod = DBHandler.getInstance().getProductForId(getContentResolver(), getIntent().getExtras().getInt("productID", -1));
				// A product the database lacks falls back to getCenter's configured position.
				zoom = provider.optimalZoomLevelForCoordinates(prod != null ? new LatLng(prod.latitude, prod.longitude) : getCenter(), zoomLevelForDistance(250), metrics.density);
			} else {
				zoom = provider.optimalZoomLevelForCoordinates(getCenter(), getDestinationZoom(), metrics.density);
			}
		}
		return zoom;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// getMap can return null when Google Play services are not ready; all setup below is then
		// skipped.
		map = mapFragment.getMap(); 
		
		if(map != null) {
			FrameLayout container = (FrameLayout) findViewById(R.id.map_container_parent);
			scaleView = new MapScaleView(this, map);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
			// onStop removes this view again, so each start adds one scale view.
			container.addView(scaleView, params);

			map.setMyLocationEnabled(true);
			map.setInfoWindowAdapter(this);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					Integer selectedProductID = productMarkerMapping.get(marker.getId());
					// When the tapped marker is the product this map was opened for, the map is
					// finished instead of opening the same product again.
					boolean singleProduct = getIntent().getIntExtra("productID", -1) == selectedProductID;
					if(singleProduct) {
						finish();
					} else if(selectedProductID != null) {
						Intent intent = new Intent(AbstractMapActivity.this, ProductActivity.class);
						intent.putExtra("productID", selectedProductID);
						startActivity(intent);
					}
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		FrameLayout container = (FrameLayout) findViewById(R.id.map_container_parent);
		container.removeView(scaleView);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The activity itself receives the connection and connection-failure callbacks.
		locationClient = new LocationClient(this, this, this);
		locationClient.connect();
		
		// Reads the current map type, so it runs before setMapOnline may change it. Skipped, as
		// onStart's setup is, when there is no map.
		if(map != null) {
			updateButtons();
			setMapOnline(shouldShowOnlineMap());
		}
	}

	private void addOfflineOverlay() {
		removeOverlay();
		overlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(provider));
	}
	
	public void updateButtons() {
		boolean sattelite = usesSatellite();
		satButton.setSelected(sattelite);
		mapButton.setSelected(!sattelite);
	}

	private boolean usesSatellite() {
		return mapFragment.getMap().getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
	}
	
	public void onMapButtonClick(View v) {
		mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);
		updateButtons();
	}

	public void onSatelliteButtonClick(View v) {
		mapFragment.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		updateButtons();
	}

	protected LatLng getCenter() {
		Intent intent = getIntent();
		// -1 marks a missing ID; a product ID with no database row also falls back to the
		// configured position.
		if(intent.getExtras() != null && intent.getExtras().getInt("productID", -1) != -1) {
			Product prod = DBHandler.getInstance().getProductForId(getContentResolver(), intent.getExtras().getInt("productID", -1));
			if(prod != null) {
				return new LatLng(prod.latitude, prod.longitude);
			}
		}

		return Configuration.getInstance(this).getPosition();
	}

	protected void resetMapPosition(boolean animate) {
		CameraUpdate update = CameraUpdateFactory.newLatLngZoom(getCenter(),
				getDefaultZoomLevel());

		GoogleMap map = mapFragment.getMap();
		if(animate) {
			map.animateCamera(update);
		} else {
			map.moveCamera(update);
		}
	}

	private void removeOverlay() {
		if(overlay != null) {
			overlay.remove();
			overlay = null;
		}
	}

	// Don't care about all that. Event is only used to place the map to the
	// desired position
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		GoogleMap map = mapFragment.getMap();
		// Moves the camera without animation, then unregisters, so only the first camera change
		// resets the view.
		resetMapPosition(false);
		map.setOnCameraChangeListener(null);
	}
	
	protected void displayMarkers(List<Product> products) {
		GoogleMap map = mapFragment.getMap();
		
		if(map != null) {
			// clear also removes tile overlays, so the offline overlay is added back when one was
			// showing.
			map.clear();
			
			if(overlay != null) {
				addOfflineOverlay();
			}
			
			if(products != null) {
				// Products whose latitude or longitude is NaN get no marker.
				products = filterLocationLessProducts(products);
				
				for (Product prod : products) {
					LatLng position = new LatLng(prod.latitude, prod.longitude);
					Marker marker = map.addMarker(generateOptions(prod, position));
					productMarkerMapping.put(marker.getId(), prod.productID);
				}
				
				// Redraws an open balloon so its distance text reflects the known location.
				if(connected && lastLocation != null) {
					updateUserPosition(lastLocation);
				}
			}
		}
	}

	private MarkerOptions generateOptions(Product prod, LatLng position) {
		MarkerOptions options = new MarkerOptions();
		options.position(position);
		options.title(prod.name);
		if(prod.street != null) {
			options.snippet(prod.street);
		}
		return options;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// Returning a view here replaces the whole default info window, which is why
		// getInfoContents returns null.
		selectedMarker = marker;
		TextView bottomView;
		selectedProduct = DBHandler.getInstance().getProductSummary(getContentResolver(), productMarkerMapping.get(marker.getId()));
		TextView topView = (TextView) mapBalloon.findViewById(R.id.balloon_top_text);
		
		ImageView imageView = (ImageView) mapBalloon.findViewById(R.id.thumbnail);
		
		// No product for this marker leaves the balloon blank.
		if(selectedProduct == null) {
			bottomView = (TextView) mapBalloon.findViewById(R.id.balloon_bottom_text);
			topView.setText("");
			imageView.setImageDrawable(null);
			bottomView.setText("");
			
		} else {
			updateProductDistance();
			
			topView.setText(selectedProduct.name);

			if(selectedProduct.thumbnail != null && selectedProduct.thumbnail.length() > "http://".length()) {
				imageView.setVisibility(ImageView.VISIBLE);
				// Cleared first so the previous product's image does not show before
				// thumbnailManager fills in the new one.
				imageView.setImageDrawable(null);
				thumbnailManager.fetchDrawableOnThread(selectedProduct.thumbnail, imageView);
			} else {
				imageView.setVisibility(ImageView.GONE);
			}
		}
		
		return mapBalloon;
	}

	private void updateProductDistance() {
		if(mapBalloon != null && selectedProduct != null && lastLocation != null) {
			TextView bottomView = (TextView) mapBalloon.findViewById(R.id.balloon_bottom_text);

			Location loc = new Location("local");
			loc.setLatitude(selectedProduct.latitude);
			loc.setLongitude(selectedProduct.longitude);
			// distanceTo gives metres between the last fix and the product, which MapUtils formats
			// for display.
			bottomView.setText(MapUtils.formatDistance(lastLocation.distanceTo(loc)));
		}
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
	

	protected StateListDrawable createStateListDrawable(Theme theme) {
		StateListDrawable list = new StateListDrawable();
		// Selected buttons draw the gradient bottom to top and unselected ones top to bottom, so
		// selection shows as the bar colours flipped; each colour falls back to white.
		list.addState(new int[]{ android.R.attr.state_selected }, new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{
				theme.getColor("barGradientStart", Color.WHITE),
				theme.getColor("barGradientEnd",Color.WHITE)
		}));
		list.addState(new int[]{ -android.R.attr.state_selected }, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
				theme.getColor("barGradientStart", Color.WHITE),
				theme.getColor("barGradientEnd",Color.WHITE)
		}));
		return list;
	}
	
	protected void applyTheme(Theme theme) {
		View titleBar = findViewById(R.id.action_title_bar);
		titleBar.setBackgroundDrawable(theme.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM));
	}
	

	private List<Product> filterLocationLessProducts(List<Product> products) {
		List<Product> out = new ArrayList<Product>();
		for(Product p : products) {
			if(!Double.isNaN(p.latitude) && !Double.isNaN(p.longitude)) {
				out.add(p);
			}
		}
		return out;
	}
	
	public boolean shouldShowOnlineMap() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		
		// Online when no offline tiles are bundled, or when an active, non-roaming network is
		// connected or connecting; for example, roaming with tiles bundled gives the offline map.
		return !OfflineTileProvider.isAvailable(getAssets()) ||
			(info != null && !info.isRoaming() && info.isConnectedOrConnecting());
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		connected = true;

		LocationRequest request = LocationRequest.create();
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Asks for a high-accuracy update every 3000 ms.
		request.setInterval(3000);

		// Drops any listener from an earlier connection so only one is registered; connected is
		// already true here, which removeLocationListener needs.
		removeLocationListener();

		listener  = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				lastLocation = location;
				updateUserPosition(lastLocation);
				Log.d(TAG, "Got location update");
			}
		};

		locationClient.requestLocationUpdates(request, listener);

		// getLastLocation may return null before any fix; updateUserPosition does not use its
		// argument here.
		lastLocation = locationClient.getLastLocation();
		updateUserPosition(lastLocation);
	}
	
	protected void updateUserPosition(Location location) {
		// Calling showInfoWindow again rebuilds the balloon through getInfoWindow, which
		// recomputes the distance from lastLocation.
		if(selectedMarker != null && selectedMarker.isInfoWindowShown()) {
			selectedMarker.showInfoWindow();
		}
	}

	@Override
	public void onDisconnected() {
		// Runs before clearing the flag, since removeLocationListener only acts while connected is
		// true.
		removeLocationListener();
		connected = false;
	}
	
	private void removeLocationListener() {
		if(connected && listener != null) {
			locationClient.removeLocationUpdates(listener);
			listener = null;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		connected = false;
	}
	
	protected int getDestinationZoom() {
		Configuration config = Configuration.getInstance(this);
		// The view spans the search circle's diameter, for example a 5000 m radius asks for 10000
		// m.
		double dist = config.getInitialSearchRadius() * 2.0;
		
		return zoomLevelForDistance((int)dist);
	}

	protected int getUserZoom() {
		return zoomLevelForDistance(250);
	}

	/**
	 * Finds the first zoom level at which the screen width in dp covers less than twice the given
	 * metres, so the visible width ends up between meters and 2 × meters.
	 */
	private int zoomLevelForDistance(int meters) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int dpWidth = (int) (metrics.widthPixels / metrics.density);

		// equator length in meters spread over a 256 px tile at zoom level 0
		double metersPerPx = 4.0007862E7 / 256d;
		int zoom = 0;
		// Each zoom step halves the metres per pixel. For 360 dp and 250 m: zoom 16 shows about
		// 858 m, which is still at least 500, and zoom 17 shows about 429 m, so 17 is returned.
		while (dpWidth * metersPerPx >= meters * 2) {
			metersPerPx /= 2;
			++zoom;
		}
		
		return zoom;
	}
}
