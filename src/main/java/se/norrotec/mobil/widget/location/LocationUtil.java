package se.norrotec.mobil.widget.location;

public class LocationUtil {
	
	/**
	 * Calculate the angle in DEGREES from (lat1,long1) to (lat2,long2).
	 * 
	 * @param lat1 latitude from
	 * @param long1 longitude from
	 * @param lat2 latitude to
	 * @param long2 longitude to
	 * @return angle in DEGREES
	 */
	public static double bearing(double lat1, double long1, double lat2, double long2) {

		// Convert to RAD
		lat1 = Math.toRadians(lat1);
		long1 = Math.toRadians(long1);
		lat2 = Math.toRadians(lat2);
		long2 = Math.toRadians(long2);
	 
        // RAD
        double dLon = long2 - long1;
 
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1)
                * Math.cos(lat2) * Math.cos(dLon);
 
        double bearing = Math.atan2(y, x);
         
        // RAD
        if (bearing < 0.0) {
        	// atan2 returns values in -π..π. Negative values are moved up by 2π, so the result is
        	// 0 to 360 degrees. For example, -π/2 becomes 3π/2, which is 270.
        	bearing = bearing + 2 * Math.PI;
        }
         
        return Math.toDegrees(bearing);

	}
	
	public static double distance(double lat1, double long1, double lat2, double long2) {
		// Plain Euclidean distance in degree units, ignoring the earth's curvature. The parser
		// only uses it to find the smallest value.
		return Math.sqrt(Math.pow(lat1 - lat2,2) + Math.pow(long1 - long2, 2));
	}
}
