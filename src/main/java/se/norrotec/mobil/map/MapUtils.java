/*
 * Formats a distance in meters as a short label, in whole meters below 1km, in km with one decimal
 * below 10km, and in whole km above that.
 */
package se.norrotec.mobil.map;

public class MapUtils {
    public static String formatDistance(double distanceMeters) {
        String formatted;
        // Values are truncated, not rounded: 999.9 gives "999m", 2500 gives "2.5km", 12345 gives
        // "12km". String.format uses the default locale, so the decimal separator may be a comma.
        if (distanceMeters < 1000.0) {
            formatted = String.format("%dm", (int)distanceMeters);
        } else {
            double km = distanceMeters / 1000.0;
            if (km < 10) {
                formatted = String.format("%.1fkm", km);
            } else {
                formatted = String.format("%dkm", (int)km);
            }
        }
        
        return formatted;
    }
}
