/*
 * Holds one parsed weather document: the source details, the current forecast and a list of daily
 * forecasts. lastWeather reads the stored file from LocalCache. parse feeds the stream to a SAX
 * parser driven by YRWeatherXMLHandler and returns what the handler built. The display helpers
 * then pick a forecast, map its condition to a drawable and append the unit.
 */
package se.norrotec.mobil.widget.weather;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import se.norrotec.mobil.R;
import se.norrotec.mobil.config.Configuration;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.local.LocalCache;

/**
 * The weather parsed from one feed document. WeatherService stores the document in the data
 * directory under Configuration.getWeatherFile(), and lastWeather parses it again from there.
 */
public class Weather {

    public String source;
    public String sourceShort;
    public String sourceLink;
    /** Time of the feed's last update, already formatted by the parser. */
    public String date;
    public String condition_string;
    /** "US" means °F; anything else °C. */
    public String unit_system;
    public Date observationDate;
    public Forecast currentForecast;
    public List<Forecast> forecasts = new ArrayList<Forecast>();

    /**
     * Throws when no weather has been stored or the stored document cannot be parsed.
     */
    public static Weather lastWeather(Context context) throws Exception {
        String file = Configuration.getInstance(context).getWeatherFile();
        // Without a configured file name there is nothing to read, so this throws rather than
        // returning an empty Weather.
        if (file == null) {
            throw new IllegalStateException("No weather configured");
        }
        InputStream in = LocalCache.get(context, file, false);
        try {
            return parse(in);
        } finally {
            // Closed in finally, so the stream is released even when parsing throws.
            IO.closeQuietly(in);
        }
    }

    /**
     * The handler matches on local names, so the parser must be namespace aware.
     */
    static Weather parse(InputStream in) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        YRWeatherXMLHandler handler = new YRWeatherXMLHandler();
        factory.newSAXParser().parse(in, handler);
        // Read only after parse has returned, once the whole document has been seen.
        return handler.getParsedData();
    }

    /**
     * The current forecast, else the first daily one, else null.
     */
    public Forecast getFirstAvailableForecast() {
        if (currentForecast != null) {
            return currentForecast;
        }
        // An empty list gives null rather than an exception, so callers must handle null.
        return forecasts.isEmpty() ? null : forecasts.get(0);
    }

    /**
     * A null condition gives the Unknown image.
     */
    public int imageIdForWeatherCondition(Forecast.Condition condition) {
        if (condition == null) {
            return R.drawable.weather_unknown;
        }
        switch (condition) {
            case Sun:
                return R.drawable.weather_sun;
            case BrokenCloud:
                return R.drawable.weather_brokencloud;
            case Cloud:
                return R.drawable.weather_cloud;
            case Showers:
                return R.drawable.weather_showers;
            case Thunderstorm:
                return R.drawable.weather_thunderstorm;
            case Sleet:
                return R.drawable.weather_sleet;
            case Snow:
                return R.drawable.weather_snow;
            case Rain:
                return R.drawable.weather_rain;
            case Fog:
                return R.drawable.weather_fog;
            // Reached for Unknown and for any other constant not matched above.
            default:
                return R.drawable.weather_unknown;
        }
    }

    public String tempAsString(Forecast forecast) {
        // For example, temp 21.6 with unit_system "US" gives "22°F"; a null or any other unit
        // system gives °C.
        return forecast.tempAsString() + ("US".equals(unit_system) ? "°F" : "°C");
    }
}
