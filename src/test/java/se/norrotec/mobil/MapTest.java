/*
 * Exercises the map screens against the local server: the Map tab, the per-product map and the
 * offline tile provider. Most tests start the guide with Host.start and reach the map through
 * mapTab, which fixes the device location at LAT/LONG and picks a category. They then drive the
 * GoogleMap from the fragment and check camera, markers and the intents started. Offline behaviour
 * comes from clearing the active network info, so that the next resume sees no connection.
 */
package se.norrotec.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.norrotec.mobil.database.DBHandler;
import se.norrotec.mobil.map.MapScaleView;
import se.norrotec.mobil.map.OfflineTileProvider;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.product.ProductMap;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** Where the device is: the town hall. */
    static final double LAT = 65.584, LONG = 22.154;

    @Test
    public void theMapTabShowsTheCategorysProductsAndGoesOffline() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        MapTab tab = mapTab(guide, "Culture", "Old Church");
        GoogleMap map = tab.mapFragment.getMap();

        // showInfoWindow returns the balloon view built for the first marker, so its fields can be
        // read directly.
        View balloon = map.showInfoWindow(map.getMarkers().get(0));
        assertEquals("Old Church", ((TextView) balloon.findViewById(R.id.balloon_top_text)).getText().toString());
        assertEquals(View.VISIBLE, balloon.findViewById(R.id.thumbnail).getVisibility());
        float[] metres = new float[1];
        // The expected distance runs from the device to the Old Church's coordinates, computed the
        // same way the platform does. It is then truncated to whole metres and given an m suffix.
        Location.distanceBetween(LAT, LONG, 65.5865, 22.147, metres);
        assertEquals((int) metres[0] + "m", ((TextView) balloon.findViewById(R.id.balloon_bottom_text)).getText().toString());
        // Tapping the balloon starts ProductActivity for the marker's product, 103.
        map.clickInfoWindow();
        Intent product = shadowOf(tab).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(103, product.getIntExtra("productID", -1));

        // The satellite and map buttons switch the map type, and the pressed button is marked
        // selected.
        tab.findViewById(R.id.map_button_satellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(tab.findViewById(R.id.map_button_satellite).isSelected());
        tab.findViewById(R.id.map_button_map).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        // Row 0 of the centre dialog centres the map on the device; row 1 centres it on the
        // configured position 65.58, 22.15.
        center(tab, 0);
        assertAt(map, LAT, LONG);
        center(tab, 1);
        assertAt(map, 65.58, 22.15);

        ViewGroup container = tab.findViewById(R.id.map_container_parent);
        boolean scale = false;
        // The scale bar is found as a child of the container rather than by id, so the children
        // are scanned for one.
        for (int i = 0; i < container.getChildCount(); i++) {
            scale |= container.getChildAt(i) instanceof MapScaleView;
        }
        assertTrue(scale);

        // With no active network, the tab switches to offline mode on its next resume. The test
        // therefore leaves for tab 0 and comes back before idling.
        shadowOf((ConnectivityManager) tab.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        guide.getTabHost().setCurrentTab(0);
        guide.getTabHost().setCurrentTabByTag("Map");
        Host.idle();
        // Offline, the map type is NONE, the offline label shows and the map button is hidden.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.offline_map_label).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.map_button_map).getVisibility());
        // The first tile overlay serves bundled tiles. 10/575/262 is one that ships, so it must
        // not come back as NO_TILE.
        TileProvider tiles = map.getTileOverlays().get(0).getTileProvider();
        assertNotSame(TileProvider.NO_TILE, tiles.getTile(575, 262, 10));
    }

    @Test
    public void theProductMapGivesDirectionsAndNearby() throws Exception {
        TouristGuide guide = (TouristGuide) Host.start();
        MapTab tab = mapTab(guide, "Sights", "Town Hall", "Harbour View");
        GoogleMap map = tab.mapFragment.getMap();
        // Opens the first marker's product through its balloon, as in the first test.
        map.showInfoWindow(map.getMarkers().get(0));
        map.clickInfoWindow();
        ProductActivity page = Host.startActivity(shadowOf(tab).getNextStartedActivity());
        // The product page fills in asynchronously: first the title view appears, then its text.
        Host.await(() -> page.findViewById(R.id.productTitle) != null);
        TextView title = page.findViewById(R.id.productTitle);
        Host.await(() -> "Town Hall".equals(title.getText().toString()));
        ((View) title.getParent()).performClick();

        // Clicking the title's parent started ProductMap, which shows only this product together
        // with its bottom bar.
        ProductMap productMap = Host.startActivity(shadowOf(page).getNextStartedActivity());
        assertEquals(List.of("Town Hall"), titles(productMap.mapFragment.getMap()));
        assertEquals(View.VISIBLE, productMap.findViewById(R.id.map_bottom_bar).getVisibility());

        View directions = productMap.findViewById(R.id.directions_product_label);
        long now = SystemClock.uptimeMillis();
        // The directions label is driven with a raw down and up touch pair rather than a click.
        directions.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        directions.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // Nothing starts yet. A confirmation dialog comes first, and only its positive button
        // launches the directions.
        assertEquals(null, shadowOf(productMap).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent maps = shadowOf(productMap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The maps intent uses the device position as its destination, which is also the Town
        // Hall's position.
        assertEquals("http://maps.google.com/maps?daddr=65.584,22.154", maps.getDataString());

        // The nearby button opens a MapTab centred on the device, with its follow button hidden.
        productMap.findViewById(R.id.nearby_products_button).performClick();
        MapTab nearby = Host.startActivity(shadowOf(productMap).getNextStartedActivity());
        assertAt(nearby.mapFragment.getMap(), LAT, LONG);
        assertEquals(View.GONE, nearby.findViewById(R.id.follow).getVisibility());
    }

    /** The map tab, with the device at the town hall, once the category picked shows the markers. */
    static MapTab mapTab(TouristGuide guide, String category, String... markers) throws Exception {
        // Waits until the database holds category 50, so the category dialog has entries to pick
        // from.
        Host.await(() -> DBHandler.getInstance().getCategory(guide.getContentResolver(), 50L) != null);
        guide.getTabHost().setCurrentTabByTag("Map");
        MapTab tab = (MapTab) guide.getCurrentActivity();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LONG);
        // This simulated fix is what balloon distances and device-centred camera positions are
        // measured from.
        shadowOf((LocationManager) tab.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // pick, from SearchTest, taps the named category in the dialog that is currently showing.
        SearchTest.pick(category);
        GoogleMap map = tab.mapFragment.getMap();
        // Marker titles must match in order, so the varargs list fixes both the names and their
        // sequence. Polling also covers the asynchronous marker load.
        Host.await(() -> titles(map).equals(List.of(markers)));
        return tab;
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * The camera target is compared with a tolerance of 1e-9 degrees, so only the exact
     * coordinates pass.
     */
    static void assertAt(GoogleMap map, double latitude, double longitude) {
        assertEquals(latitude, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    /** Picks a row of the centre dialog that the centre button opens. */
    static void center(MapTab tab, int row) {
        // The follow button opens the centre dialog, whose content view holds the ListView of
        // choices as its first child.
        tab.findViewById(R.id.follow).performClick();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ListView) content.getChildAt(0)).performItemClick(null, row, row);
        // Idling lets the camera move posted by the choice complete before assertAt reads it.
        Host.idle();
    }

    @Test
    public void anOfflineMapOfAProductTheDatabaseLacksOpensAtTheConfiguredPosition() throws Exception {
        Activity guide = Host.start();
        // The network is cleared before ProductMap starts, so it opens offline from the outset.
        shadowOf((ConnectivityManager) guide.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Product 999 is not in the database, so the map falls back to the configured position,
        // the same one row 1 of the centre dialog uses.
        ProductMap productMap = Host.startActivity(new Intent(guide, ProductMap.class).putExtra("productID", 999));
        assertEquals(GoogleMap.MAP_TYPE_NONE, productMap.mapFragment.getMap().getMapType());
        assertAt(productMap.mapFragment.getMap(), 65.58, 22.15);
    }

    @Test
    public void withoutMapServicesTheProductMapStillOpens() throws Exception {
        Activity guide = Host.start();
        // Only create runs here, so the fragment can be swapped before start and resume reach the
        // map.
        ActivityController<ProductMap> controller = Robolectric.buildActivity(ProductMap.class, new Intent(guide, ProductMap.class)).create();
        ProductMap productMap = controller.get();
        productMap.mapFragment = new SupportMapFragment() {
            @Override
            public GoogleMap getMap() {
                return null; // as when Google Play services are missing
            }
        };
        // The overriding fragment replaces the created one in the container, so every later getMap
        // call yields null.
        productMap.getSupportFragmentManager().beginTransaction().replace(R.id.map_container, productMap.mapFragment).commit();
        controller.start().resume(); // resumes with no map to set a type on
        Host.idle();
        // Passing means resume completed without a map and the layout still shows the map button.
        assertEquals(View.VISIBLE, productMap.findViewById(R.id.map_button_map).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSharpScreenBuildsALowestListedTileFromItsChildren() throws Exception {
        // The xhdpi qualifier gives a dense screen, the case in which the provider builds a tile
        // from the tiles one zoom level below.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        Context app = RuntimeEnvironment.getApplication();
        OfflineTileProvider tiles = new OfflineTileProvider(app, app.getAssets());
        // A meta.json that lists zoom 9's tile over the bundled 10/575/262.
        Field listed = OfflineTileProvider.class.getDeclaredField("resources");
        listed.setAccessible(true);
        ((List<String>) listed.get(tiles)).add("9/287/131.png");
        // Tile 9/287/131 covers the zoom-10 tiles at x 574 to 575 and y 262 to 263, which include
        // the bundled 10/575/262. The result must decode to a bitmap 512 pixels wide.
        Tile tile = tiles.getTile(287, 131, 9);
        assertEquals(512, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length).getWidth());
    }
}
