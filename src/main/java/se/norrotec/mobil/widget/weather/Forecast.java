/*
 * A mutable holder for one forecast: the parser writes its public fields and the widget code reads
 * them. The string helpers round temperatures to whole numbers and show "?" for any temperature
 * still unset.
 */
package se.norrotec.mobil.widget.weather;

/**
 * One forecast as filled by YRWeatherXMLHandler: today's, an observation, or a later day's.
 * Temperatures are NaN until the feed gives them.
 */
public class Forecast {

    public enum Condition {
        Sun,
        BrokenCloud,
        Cloud,
        Showers,
        Thunderstorm,
        Sleet,
        Snow,
        Rain,
        Fog,
        Unknown
    }

    public String dayOfWeek;
    public Condition condition;
    public String conditionString;
    public float temp = Float.NaN;
    public float high = Float.NaN;
    public float low = Float.NaN;
    public String wind;

    // The temperature strings hold the rounded number only; the caller adds the unit.
    public String tempAsString() {
        return asString(temp);
    }

    public String lowAsString() {
        return asString(low);
    }

    public String highAsString() {
        return asString(high);
    }

    private static String asString(float value) {
        // Math.round rounds halves up: 2.5 gives "3", -2.5 gives "-2", and NaN gives "?".
        return Float.isNaN(value) ? "?" : String.valueOf(Math.round(value));
    }
}
