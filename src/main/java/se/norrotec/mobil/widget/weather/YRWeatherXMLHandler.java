/*
 * SAX handler that builds a Weather from a forecast XML feed: the credit link, the last update
 * time, the current conditions and up to five daily forecasts. The section tags credit, meta,
 * forecast and observations set a parser state, which decides how nested elements are read, and
 * endElement returns to Skipping at each section's closing tag. Symbol, temperature and wind
 * elements fill currentForecast in any state while one is open. endElement decides where the
 * forecast goes: the first one becomes weather.currentForecast, later ones join weather.forecasts,
 * and a qualifying observation station replaces the current one. startDocument creates a new
 * Weather, but the other fields keep their values across documents.
 */
package se.norrotec.mobil.widget.weather;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class YRWeatherXMLHandler extends DefaultHandler {
    private static final String tag = YRWeatherXMLHandler.class.getSimpleName();

    /**
     * Upper bound on weather.forecasts, checked before each daily forecast is opened.
     */
    private static final int MAX_FORECASTS = 5;
    /**
     * Has no zone field, so timestamps are read in the device's default time zone.
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Output pattern for weather.date; the month abbreviation follows the default locale.
     */
    private static final String COMPLETE_DATE_FORMAT = "dd MMM yyyy HH:mm";
    private static final String DAY_FORMAT = "EEE";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Text collected since the last end tag; only lastupdate uses it.
     */
    private String localNameContent = "";

    /**
     * True until the first time element with a forecast closes; it decides whether a closing time
     * element sets the current forecast or adds a daily one.
     */
    private boolean isFirstForecast = true;
    /**
     * The forecast that symbol, temperature and wind elements currently write to; it is null
     * between forecasts.
     */
    private Forecast currentForecast = null;
    /**
     * Time taken from a temperature element; it is kept until a weather station uses it or the
     * first forecast closes.
     */
    private Date currentObservationDate = null;
    private ParserState state = ParserState.Skipping;

    protected Weather weather;

    public Weather getParsedData() {
        return weather;
    }
    
    @Override
    public void startDocument() throws SAXException {
        weather = new Weather();
    }

    
    private enum ParserState {
        Skipping,
        ParsingSource,
        ParsingMetadata,
        ParsingForecast,
        ParsingObservations
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Section tags are checked before the state switch, so they change the state even inside
        // another section.
        if ("credit".equals(localName)) {
            state = ParserState.ParsingSource;
        } else if ("meta".equals(localName)) {
            state = ParserState.ParsingMetadata;
        } else if ("forecast".equals(localName)) {
            state = ParserState.ParsingForecast;
        } else if ("observations".equals(localName)) {
            Log.d("Weather", "Parsing " + localName);
            state = ParserState.ParsingObservations;
        } else {
            switch (state) {
                case ParsingSource:
                    if ("link".equals(localName)) {
                        String source = atts.getValue("text");
                        // For text "A, B", sourceShort becomes "A" and source keeps the whole
                        // text. The text attribute must be present, or split throws.
                        String[] sArray = source.split(",");
                        if (sArray.length > 0) {
                            weather.sourceShort = sArray[0];
                        }
                        weather.source = source;
                        weather.sourceLink = atts.getValue("url");
                    }
                    break;
                case ParsingForecast:
                    if ("time".equals(localName)) {
                        // The first time element opens a forecast labelled with today's day name.
                        if (isFirstForecast) {
                            currentForecast = new Forecast();
                            DateFormat dayFormatter = new SimpleDateFormat(DAY_FORMAT);
                            currentForecast.dayOfWeek = dayFormatter.format(new Date());
                        }
                        String period = atts.getValue("period");
                        // Only the period 2 entry of each following day becomes a daily forecast
                        if ("2".equals(period)) {
                            DateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
                            Calendar cal = Calendar.getInstance();
                            // The expected date is today plus the number of forecasts collected
                            // plus one. With two forecasts stored, only a "from" value that starts
                            // with the date three days ahead matches.
                            cal.add(Calendar.DATE, weather.forecasts.size() + 1);
                            Date dateForNextForecast = cal.getTime();
                            String dateStringForNextForcast = formatter.format(dateForNextForecast);
                            String fromTime = atts.getValue("from");
                            if (fromTime.startsWith(dateStringForNextForcast)) {
                                // Once five forecasts are stored, matching entries no longer open
                                // a forecast.
                                if (weather.forecasts.size() < MAX_FORECASTS) {
                                    isFirstForecast = false;
                                    currentForecast = new Forecast();
                                    DateFormat dayFormatter = new SimpleDateFormat(DAY_FORMAT);
                                    currentForecast.dayOfWeek = dayFormatter.format(dateForNextForecast);
                                }
                            }
                        }
                    }
                    break;
                case ParsingObservations:
                    if ("weatherstation".equals(localName)) {
                        if (currentForecast == null) {
                            currentForecast = new Forecast();
                        }
                    }
                    break;
            }

            // Runs in every state, so symbols and temperatures inside observations fill the
            // station's forecast.
            if (currentForecast != null) {
                if ("symbol".equals(localName)) {
                    String condition = atts.getValue("number");
                    if (condition == null) {
                        // A missing number becomes -1, which maps to Unknown.
                        condition = "-1";
                    }
                    // Without a name attribute, the existing weather.condition_string is used
                    // instead.
                    currentForecast.conditionString = atts.getValue("name") != null ? atts.getValue("name") : weather.condition_string;
                    currentForecast.condition = conditionFromInteger(Integer.parseInt(condition));
                } else if ("temperature".equals(localName)) {
                    // The feed is treated as metric; the widget shows °C for anything other than
                    // "US".
                    weather.unit_system = "Celsius";
                    if (atts.getValue("value") != null) {
                        // A single reading sets temp, high and low to the same value.
                        Float temperature = Float.parseFloat(atts.getValue("value"));
                        currentForecast.temp = temperature;
                        currentForecast.high = temperature;
                        currentForecast.low = temperature;
                    }
                    if (atts.getValue("time") != null) {
                        // If the time cannot be parsed, the previous observation date is kept.
                        try {
                            String isoTimeStamp = atts.getValue("time");
                            DateFormat dateFormatter = new SimpleDateFormat(ISO_DATE_FORMAT);
                            currentObservationDate = dateFormatter.parse(isoTimeStamp);
                        } catch (ParseException e) {
                        }
                    }
                } else if ("windDirection".equals(localName)) {
                    currentForecast.wind = atts.getValue("code");
                } else if ("windSpeed".equals(localName)) {
                    // Relies on windDirection coming first: code "NW" and mps "5.2" give "Wind: NW
                    // 5.2m/s". Without an earlier direction, the text contains "null".
                    currentForecast.wind = "Wind: " + currentForecast.wind + " " + atts.getValue("mps") + "m/s";
                }
            }
        }
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        switch (state) {
            case ParsingSource:
                if ("credit".equals(localName)) {
                    state = ParserState.Skipping;
                }
                break;
            case ParsingForecast:
                if ("forecast".equals(localName)) {
                    state = ParserState.Skipping;
                } else if ("time".equals(localName) &&
                        currentForecast != null) {
                    if (isFirstForecast) {
                        // The first forecast becomes current only if nothing has set one yet, and
                        // any pending observation time is dropped.
                        if (weather.currentForecast == null) {
                            weather.currentForecast = currentForecast;
                            currentObservationDate = null;
                        }
                        isFirstForecast = false;
                    } else {
                        weather.forecasts.add(currentForecast);
                    }
                    // Cleared so that elements after this time element do not write into a
                    // forecast that is already stored.
                    currentForecast = null;
                }
                break;
            case ParsingObservations:
                if ("observations".equals(localName)) {
                    Log.d("Weather", "Finished parsing " + localName);
                    state = ParserState.Skipping;
                } else if ("weatherstation".equals(localName) && currentForecast != null &&
                        currentForecast.condition != null && currentForecast.condition != Forecast.Condition.Unknown &&
                        !Float.isNaN(currentForecast.temp) && currentObservationDate != null) {
                    // A station counts only with a known condition, a temperature that is not NaN
                    // and a parsed observation time.
                    Log.d(tag, "Current weather set. Condition: " + currentForecast.condition + " wind: " + currentForecast.wind + " temp: " + currentForecast.temp);
                    // Replaces whatever the forecast section set as current, and records the time
                    // the widget shows in its dialog.
                    weather.currentForecast = currentForecast;
                    weather.observationDate = currentObservationDate;
                    currentForecast = null;
                    currentObservationDate = null;
                }
                break;
            case ParsingMetadata:
                if ("lastupdate".equals(localName)) {
                    try {
                        DateFormat dateFormatter = new SimpleDateFormat(ISO_DATE_FORMAT);
                        // The last update text, read in the ISO pattern, is stored reformatted as
                        // "dd MMM yyyy HH:mm"; if parsing fails, weather.date is left unset.
                        Date date = dateFormatter.parse(localNameContent.trim());
                        DateFormat outputFormatter = new SimpleDateFormat(COMPLETE_DATE_FORMAT);
                        weather.date = outputFormatter.format(date);
                    } catch (ParseException e) {
                    }
                }
                break;
        }
        // Reset after every end tag, so lastupdate sees only the text since the previous end tag.
        localNameContent = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several calls, so each slice from start to start+length
        // is appended rather than replacing the buffer.
        String content = new String(ch).substring(start, start + length);
        localNameContent = localNameContent.concat(content);
    }

    // Maps the symbol numbers of the feed to weather conditions
    private Forecast.Condition conditionFromInteger(Integer condition) {
        // Several feed numbers share one condition; for example, 17 gives BrokenCloud, and any
        // unlisted value such as -1 gives Unknown.
        Forecast.Condition result;
        switch (condition) {
            case 1:
            case 2:
            case 16:
                result = Forecast.Condition.Sun;
                break;
            case 3:
            case 17:
                result = Forecast.Condition.BrokenCloud;
                break;
            case 4:
                result = Forecast.Condition.Cloud;
                break;
            case 5:
            case 18:
                result = Forecast.Condition.Showers;
                break;
            case 6:
            case 11:
            case 14:
                result = Forecast.Condition.Thunderstorm;
                break;
            case 7:
            case 12:
                result = Forecast.Condition.Sleet;
                break;
            case 8:
            case 13:
            case 19:
                result = Forecast.Condition.Snow;
                break;
            case 9:
            case 10:
                result = Forecast.Condition.Rain;
                break;
            case 15:
                result = Forecast.Condition.Fog;
                break;
            default:
                result = Forecast.Condition.Unknown;
                break;
        }
        return result;
    }
}
