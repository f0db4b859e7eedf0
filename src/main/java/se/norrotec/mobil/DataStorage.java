/*
 * Holds in-memory state shared across the app process: a cached product with its bitmaps and
 * subtitles, a category-fetch flag and timestamps for each widget. onCreate starts crash
 * reporting, creates the timestamp map and stores the instance in a static field. Until onCreate
 * has run, getInstance returns null and the timestamp methods have no map to use.
 */
package se.norrotec.mobil;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

import se.norrotec.mobil.beans.Product;

/**
 * Crash reports are sent silently, with no user prompt, as JSON over HTTP PUT.
 */
@ReportsCrashes(
		formUri = "https://crashes.example/report/",
		httpMethod = HttpSender.Method.PUT,
		reportType = HttpSender.Type.JSON,
		formKey = "", // Disables the default form key
		mode = ReportingInteractionMode.SILENT)
public class DataStorage extends Application {
	// Product page:
	private Product productCache = null;
	/**
	 * setBitmapCache stores the given list object itself, while getBitmapCache hands out a new
	 * list holding the same bitmaps.
	 */
	private ArrayList<Bitmap> productBitmapCache = new ArrayList<Bitmap>();
	private List<String> productBitmapSubtitleCache = new ArrayList<String>();
	

	// Category page:
	private Boolean fetchingCategoriesStatus = false;
	private Map<String, Long> widgetTimeStamp;
	
	private static DataStorage instance;
	
	public DataStorage getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA needs to be initialised in the Application class
		ACRA.init(this);
		
		// A hash map for timestamps of when the widget should fetch events near the user
		// One timestamp for each widget instance in the phone
		widgetTimeStamp = new HashMap<String, Long>();
		
		// Set after initialization, so the stored instance already has its timestamp map.
		instance = this;
	}
	
	public void setProductCache(Product product) {
		productCache = product;
	}

	public Product getCachedProduct() {
		return productCache;
	}

	public void clearProductCache() {
		productCache = null;
	}
	
	public void addBitmapToCache(Bitmap product_bitmap) {
		// Cleared first, so the cache holds only this bitmap afterwards.
		productBitmapCache.clear();
		productBitmapCache.add(product_bitmap);
	}

	public void setBitmapCache(ArrayList<Bitmap> bitmaps) {
		productBitmapCache = bitmaps;
	}

	public ArrayList<Bitmap> getBitmapCache() {

		// Callers can add or remove entries in the copy without changing the cache; the Bitmap
		// objects themselves are shared.
		ArrayList<Bitmap> cacheCopy = new ArrayList<Bitmap>();

		for (Bitmap image : productBitmapCache)
			cacheCopy.add(image);

		return cacheCopy;
	}

	public void setBitmapCacheSubtitles(List<String> subtitles) {
		productBitmapSubtitleCache = subtitles;
	}

	public List<String> getBitmapCacheSubtitles() {
		return productBitmapSubtitleCache;
	}
	
	public void clearBitmapCacheSubtitles() {
		// getBitmapCacheSubtitles returns null from here until a new list is set.
		productBitmapSubtitleCache = null;
	}

	public void clearBitmapCache() {
		productBitmapCache.clear();
	}

	public Boolean getFetchingCategoriesStatus() {
		return fetchingCategoriesStatus;
	}

	public void setFetchingCategoriesStatus(Boolean fetchingCategoriesStatus) {
		this.fetchingCategoriesStatus = fetchingCategoriesStatus;
	}
	
	
	public Long getWidgetTimeStampForKey(String key) {
		// A key never stored reads as 0L.
		return widgetTimeStamp.get(key) != null ? widgetTimeStamp.get(key) : 0L;
	}

	public void setWidgetTimeStampForKey(String key, Long value) {
		this.widgetTimeStamp.put(key, value);
	}
}
