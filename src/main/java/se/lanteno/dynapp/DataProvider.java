/*
 * Hands out locally cached DynApp resources as streams, strings, files and URIs. When built with a
 * group, it registers each resource it serves with GroupChangeBroadcast, so that group's listeners
 * hear about later updates. On screens of 200 dpi or more, from Android 4.0 on, it asks LocalCache
 * for high-resolution variants where the caller can use them. Etags come from the cached manifest,
 * which is parsed once per instance.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.sync.GroupChangeBroadcast;
import se.lanteno.dynapp.sync.Manifest;

/**
 * Get resources used in an Activity or Service.
 * To get notified when a group of resources are updated, create instance of 
 *   DataProvider( context, group ),
 *   DataProvider.register(context, OnGroupChanged, group)
 *   
 * and to listen for changes to a certain resource do
 *   DataProvider.listenFor(context, group, item) 
 *   
 * To keep listen get a new resource just call getPath(item) again.
 *
 */
public class DataProvider {
    public static final String CONTENT = ".content.json";
    public static final String LAYOUT = ".layout.json";

    protected final Context context;
    private final String group;
    
    /**
     * Decided once in the constructor. getInputStream and getUri honour it, while getString and
     * getPath ignore it.
     */
    private boolean useHighResVersions = false;
    private Manifest manifest;

	private static final int HIGH_DENSITY_LOWER_BOUNDARY = 200; 	
    
    public DataProvider(Context context) {
        this.context = context;
        this.group = null;
        this.useHighResVersions = shouldUseHighResVersions(context);
    }

    public DataProvider(Context context, String group) {
        this.context = context;
        this.group = group;
        this.useHighResVersions = shouldUseHighResVersions(context);
    }

    public boolean available(String filename) {
        return LocalCache.available(context, filename);
    }
    
    public InputStream getInputStream(String item) throws IOException {
        // Registration happens before the read, so the item is listened for even if LocalCache.get
        // then fails.
        listenFor(item);
        return LocalCache.get(context, item, useHighResVersions);
    }
    
    public String getString(String item) throws IOException {
        InputStream is = null;
        // Always reads the base version, never a high-resolution variant.
        try {
            is = LocalCache.get(context, item, false);
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token. An empty stream makes next throw, which is rethrown as
            // IOException.
            String s = new Scanner(is).useDelimiter("\\A").next();
            listenFor(item);
            return s;
        } catch (Exception e ) {
            throw (IOException)new IOException("Failed to access " + item).initCause(e);
        } finally {
            IO.closeQuietly(is);
        }
    }

    public File getPath(String item) throws IOException {
        // Resolves the item directly under Bootstrap's data directory, without going through
        // LocalCache.
        File file = new File(Bootstrap.getDataDir(context), item);
        if (file.canRead()) {
            listenFor(item);
            return file;
        } else {
            throw new FileNotFoundException(file.toString());
        }
    }

	public Uri getUri( String item ) throws IOException {
    	if( useHighResVersions ){
    		// The resolved name replaces the item, so getPath and its listener registration use
    		// the high-resolution file name.
    		item = LocalCache.resolveHighestResolution( context, item );    		
    	}
		return Uri.parse( getPath( item ).toString() );    	
	}

	public String getEtag(String item) throws IOException {
        // Loaded on first use and kept, so later changes to .manifest.json are not seen by this
        // instance.
        if( manifest == null ){
    		manifest = new Manifest();
    		manifest.populateIndex(getString( ".manifest.json" ));
        }

        return manifest.getEtag( item );
    }
	
	
    /**
     * Register a listener that will be notified on group changes. 
     */
    public static void register(Context context, OnGroupChanged listener, String group ) {        
        GroupChangeBroadcast.register( context, listener, group );
    }
    
    /**
     * Cancel any upcoming notification from this group..
     */
    public static void remove( Context context, String group ) {
        GroupChangeBroadcast.remove( context, group );
    }
    
    /**
     * Remember to listen for updates for this item. 
     */
    public static void listenFor(Context context, String group, String resource) {
        GroupChangeBroadcast.listenFor( context, group, resource );
    }
    
    
    private void listenFor(String resource) {
    	// Without a group there is nobody to notify, and items that are not available are skipped.
    	if (group != null && available( resource ) ) {
    		GroupChangeBroadcast.listenFor( context, group, resource );
    	}
    }
    
    private boolean shouldUseHighResVersions(Context context){
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
    		return false;
    	}
    	return hasHighResScreen(context);
    }

    private boolean hasHighResScreen(Context context){
    	DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	wm.getDefaultDisplay().getMetrics(metrics);		
    	// A 240 dpi device counts as high resolution; a 160 dpi one does not.
    	return metrics.densityDpi >= HIGH_DENSITY_LOWER_BOUNDARY;
    }
}
