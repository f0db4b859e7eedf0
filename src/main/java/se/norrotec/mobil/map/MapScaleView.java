/*
 * Draws a map scale bar: a labeled horizontal ruler whose length matches a round distance on the
 * current map. The view registers itself as the map's camera-change listener and redraws on each
 * camera move. On each draw it measures the ground distance across the top edge of the visible
 * region and picks a round ruler distance from it. It converts that distance to pixels using the
 * view's measured width, and the label is formatted by MapUtils.formatDistance.
 */
package se.norrotec.mobil.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapScaleView extends View implements GoogleMap.OnCameraChangeListener {
    private static final String TAG = MapScaleView.class.getSimpleName();
    
    /**
     * Both values are in dp and are multiplied by density before use in pixels.
     */
    private static final int MARGIN_LEFT = 80; // measured in dp
    private static final int HEIGHT = 30; // measured in dp
    
    private GoogleMap mapView;
    
    /**
     * Filled from display metrics in the constructor, so every size drawn after that is density
     * scaled.
     */
    private float density = 0.0f;
    
    public MapScaleView(Context context, GoogleMap mapView) {
        super(context);
        // The map keeps one camera-change listener, so this replaces any listener set earlier on
        // the same map.
        mapView.setOnCameraChangeListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        this.density = displayMetrics.density;
        this.mapView = mapView;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Each camera move asks for a redraw, which recomputes the ruler from the new visible
        // region.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        paint.setTextSize(16.0f * this.density);
        paint.setColor(Color.BLACK);
        paint.setShadowLayer(3.0f * this.density, 1.0f, 1.0f, Color.WHITE);
        
        // The label baseline sits 16dp from the top and 84dp from the left, just above the ruler
        // line drawn at 20dp.
        canvas.drawText(rulerLabel(), (MARGIN_LEFT + 4) * this.density, 16 * this.density, paint);
        
        int startX = (int)(MARGIN_LEFT * this.density);
        int startY = (int)(20 * this.density);
        int endX = startX + rulerWidth();
        int endY = startY;
        
        // The stroke width is in raw pixels, not scaled by density.
        paint.setStrokeWidth(2.0f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(startX, startY, endX, endY, paint);
        
        // left end-piece
        canvas.drawLine(startX, startY - 5 * this.density, startX, startY, paint);
        
        // right end-piece
        canvas.drawLine(endX, startY - 5 * this.density, endX, startY, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The width is taken as offered. The height is capped at 30dp, e.g. 90px at density 3.0,
        // or less if the parent offers less.
        setMeasuredDimension(width, Math.min((int)(HEIGHT * this.density), height));
    }
    
    private String rulerLabel() {
        return MapUtils.formatDistance(rulerDistanceInMeters());
    }
    
    private int rulerWidth() {
        // Example: 1080px measured width and 2000m map width give 0.54 px/m. A 1000m ruler then
        // gives 540px.
        return (int)(pixelPerMeter() * rulerDistanceInMeters());
    }
    
    /**
     * The distance in meters between the far-left and far-right corners of the visible region,
     * i.e. along its top edge.
     */
    private double mapWidth() {
        Location left = new Location("static");
        Location right = new Location("static");
        
        LatLng farLeftLatLng = this.mapView.getProjection().getVisibleRegion().farLeft;
        LatLng farRightLatLng = this.mapView.getProjection().getVisibleRegion().farRight;
        
        left.setLongitude(farLeftLatLng.longitude);
        left.setLatitude(farLeftLatLng.latitude);
        right.setLatitude(farRightLatLng.latitude);
        right.setLongitude(farRightLatLng.longitude);
        
        return left.distanceTo(right);
    }
    
    
    private double pixelPerMeter() {
        // This assumes the view spans the full map width, so its measured width covers mapWidth()
        // meters.
        return this.getMeasuredWidth() / mapWidth();
    }
    
    private int rulerDistanceInMeters() {
        // Pick a round ruler distance based on the visible map width.
        
        double meters = mapWidth();
        
        // Each fixed step sits well below the visible width, so the ruler fits on screen, e.g.
        // 500m visible gives a 250m ruler.
        if (meters < 40) {
            return 10;
        } else if (meters < 70) {
            return 25;
        } else if (meters < 120) {
            return 50;
        } else if (meters < 400) {
            return 100;
        } else if (meters < 600) {
            return 250;
        } else if (meters < 1800) {
            return 500;
        } else {
            // From 1800m up, the search starts at 1km and grows by powers of ten, e.g. 20000m
            // gives 10000.
            return this.scale((int)mapWidth(), 1000);
        }
    }

    /**
     * The recursion stops at the first distance where meters is less than 15 × distance.
     */
    private int scale(int meters, int distance) {
        // Example: scale(20000, 1000): 20000 >= 15000, so recurse with 10000. 20000 < 150000, so
        // 10000 is returned.
        if (meters >= distance * 15) {
            return this.scale(meters, distance * 10);
        } else {
            return distance;
        }
    }
}
