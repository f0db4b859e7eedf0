/*
 * An intent service that handles each request on its worker thread. It downloads the configured
 * weather URL and checks the body by parsing it. It then stores the bytes in LocalCache under the
 * configured file name and broadcasts, so listeners can reload through Weather.lastWeather.
 */
package se.norrotec.mobil.widget.weather;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import se.norrotec.mobil.config.Configuration;
import se.norrotec.restful.UserAgent;
import se.lanteno.dynapp.local.LocalCache;

/**
 * Fetches the configured weather feed, stores it where Weather.lastWeather reads it and
 * broadcasts the package name plus ".weather" within this package.
 */
public class WeatherService extends IntentService {
    private static final String TAG = WeatherService.class.getSimpleName();

    public WeatherService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Configuration config = Configuration.getInstance(this);
        String url = config.getWeatherUrl();
        String file = config.getWeatherFile();
        // A missing URL or file name means weather is not configured, and the service does
        // nothing.
        if (url == null || file == null) {
            return;
        }
        try {
            HttpGet get = new HttpGet(url);
            UserAgent.set(this, get);
            HttpResponse response = new DefaultHttpClient().execute(get);
            int code = response.getStatusLine().getStatusCode();
            // A non-200 answer leaves the stored weather untouched.
            if (code != HttpStatus.SC_OK) {
                Log.w(TAG, "Not updating weather - server response is: " + code);
                return;
            }
            // The body is read fully into memory so that the same bytes can be both parsed and
            // stored.
            byte[] document = EntityUtils.toByteArray(response.getEntity());
            // Parsed before it is stored, so a broken document keeps the last good weather.
            Weather.parse(new ByteArrayInputStream(document));
            LocalCache.put(this, file, new ByteArrayInputStream(document));
            // setPackage limits delivery to receivers inside this app.
            sendBroadcast(new Intent(getPackageName() + ".weather").setPackage(getPackageName()));
        } catch (Exception e) {
            // Any network or parse failure is logged, and no broadcast is sent.
            Log.e(TAG, "Failed to update weather", e);
        }
    }
}
