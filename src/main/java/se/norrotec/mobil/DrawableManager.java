package se.norrotec.mobil;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import se.norrotec.mobil.util.MD5;
import se.norrotec.restful.UserAgent;

/**
 * Class for fetching, caching and loading images
 */
public class DrawableManager {
	
	/**
	 * Log tag for this class's messages.
	 */
	private static final String tag = DrawableManager.class.getSimpleName();
	
	/**
	 * Values are weak references, so a key can stay in the map after its drawable is collected.
	 * getCachedVersion then falls back to the cache dir or the assets.
	 */
	private final Map<String, WeakReference<Drawable>> drawableMap;
	private Context context;
	private AssetManager assetMgr;

	public DrawableManager(Context context) {
        this.context = context;
        // Synchronized, as fetchDrawableOnThread reads and writes it from a thread per image.
        drawableMap = Collections.synchronizedMap(new HashMap<String, WeakReference<Drawable>>());
        assetMgr = context.getAssets();
	}
	
	/**
	 * Null, blank, or rejected by java.net.URL counts as invalid.
	 */
	private boolean validUrl(String urlString){
	    if( (urlString == null) || (urlString.trim().length()==0))
	    	return false;
	    
	    try {
		    new URL(urlString);
	    } catch (MalformedURLException e) {
	    	return false;
	    }
	    return true;
	}

	/**
	 * Function to fetch the drawable object of a given url, either from file or from WWW
	 * @param urlString the URL to fetch from
	 * @return the fetched drawable object (image) or if failed null
	 */
	public Drawable fetchDrawable(String urlString) {
		Drawable drawable = null;
		if(cachedVersionExists(urlString)) {
			drawable = getCachedVersion(urlString);
		} else {
			Log.d(tag, "image url:" + urlString);
			try {
				drawable = fetch(urlString);
				if(drawable != null) {
					drawableMap.put(urlString, new WeakReference<Drawable>(drawable));
				} else {
					Log.w(tag, "Could not get thumbnail for url "+ urlString);
				}
			} catch (MalformedURLException e) {
				drawable = null;
			} catch (IOException e) {
				drawable = null;
			}
		}
		return drawable;
	}
	
	/**
	 * Function to start a thread that will fetch a drawable object for a given url, 
	 * and when done set the imageview imageDrawable to the drawable
	 * @param urlString the URL to fetch from
	 * @param imageView the ImageView that will get the fetched drawable
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		if (validUrl(urlString)){
			if(cachedVersionExists(urlString)){
				imageView.setImageDrawable(getCachedVersion(urlString));
			}
		}
		
		// A no-argument Handler binds to the calling thread's Looper. Call this method from the UI
		// thread so handleMessage may touch the ImageView.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable) message.obj);
			}
		};
		
		// The thread runs even after a cache hit above, so the view can be set twice. On a hit,
		// fetchDrawable just returns the cached version again.
		Thread thread = new Thread() {
			@Override
			public void run() {
				Drawable drawable = fetchDrawable(urlString);
				// The drawable may be null on failure, which clears the ImageView.
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	private Boolean cachedVersionExists(String urlString) {
		String filename = MD5.md5FromString(urlString);

		// The memory map is keyed by the raw URL. Files in assets and in the cache dir are named
		// by the MD5 of that URL.
		return drawableMap.containsKey(urlString) || fileExistsInAssets(filename) || fileExistsInStorage(filename);
	}
	
	private Drawable getCachedVersion(String urlString) {
		String filename = MD5.md5FromString(urlString);
		Drawable drawable = null;
		if(drawableMap.containsKey(urlString)) {
		    WeakReference<Drawable> drawableReference = drawableMap.get(urlString);
		    if(drawableReference != null) {
		    	drawable = drawableReference.get();
		    }
			if(drawable != null) {
				return drawable;
			}			
		}

		// The cache dir is checked before the assets, so a downloaded file wins over a bundled
		// asset with the same name.
		if(fileExistsInStorage(filename)) {
			drawable = drawableFromStorage(filename);
		} else if(fileExistsInAssets(filename)) {
			drawable = drawableFromAssets(filename);
		}
		return drawable;
	}
	
	private Drawable fetch(String urlString) throws MalformedURLException, IOException {
		Drawable drawable;

		// An invalid URL gives a non-null empty ColorDrawable, which fetchDrawable then stores in
		// the map like any image.
		if(!validUrl(urlString)) { // return empty color drawable if URL is invalid
			drawable = new ColorDrawable();
		} else {
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpGet request = new HttpGet(urlString);
		    UserAgent.set(context, request);
		    HttpResponse response = httpClient.execute(request);
		    // Only an image answer is cached; an error status gives no drawable.
		    if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		    	httpClient.getConnectionManager().shutdown();
		    	return null;
		    }

		    InputStream is = response.getEntity().getContent();
		
		    // Save image data to be used for bitmap files, using the MD5 of the URL as filename to place it in the cache dir
		    String filename = MD5.md5FromString(urlString);
		    File cacheDir = context.getCacheDir();
		    File cachedFile = new File(cacheDir, filename);
		
		    // Save the image to cache.
		    // When that is done, get the image.
		    byte[] buf = new byte[1024];
		    int len;
		    FileOutputStream fos = null;
		    try {
				fos = new FileOutputStream(cachedFile);
				// The loop also stops on a read of 0 bytes, not only at end of stream (-1).
				while ((len = is.read(buf)) > 0)
				  fos.write(buf, 0, len);
				fos.close();
				is.close();
			} catch (IOException e){
				//IO exception means that the image could not be stored in cache; a part written is
				// no image, so it is removed
				cachedFile.delete();
			} finally {
				try { if(fos != null) fos.close(); } catch (IOException e) {}
				httpClient.getConnectionManager().shutdown();
			}

            // The image is read back from the file just written. If writing failed, this returns
            // whatever the cache dir or assets hold, which may be null.
            drawable = getCachedVersion(urlString);
		}
		return drawable;
	}

	private Drawable drawableFromAssets(String filename) {
		Drawable drawable = null;
		try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = assetMgr.open("Images-extra/" + filename);

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
            	baos.write(buffer,0,bytesRead);
            }

            byte[] imageData = baos.toByteArray();
            is.close();
            baos.close();

            drawable = new BitmapDrawable(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
        } catch (IOException e) {
        }
		return drawable;
	}

	private boolean fileExistsInAssets(String filename) {
        boolean existsInAssets = false;
        try {
            assetMgr.open("Images-extra/"+filename).close();
            existsInAssets = true;
		} catch (IOException e1) {
			// File not found in the assets
		}
		return existsInAssets;
	}
	
	private Drawable drawableFromStorage(String filename) {
        Drawable drawable = null;
        File cacheDir = context.getCacheDir();
	    File cachedFile = new File(cacheDir, filename);
        if(cachedFile.exists()) {
        	drawable = new BitmapDrawable(BitmapFactory.decodeFile(cachedFile.getPath()));
        }
        return drawable;
	}

	private boolean fileExistsInStorage(String filename) {
        File cacheDir = context.getCacheDir();
        File cachedFile = new File(cacheDir, filename);
        return cachedFile.exists();
	}
	
}
