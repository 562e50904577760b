package pl.garrinix.acmobile_new.abstractmap;

public class Util {
	
	/**
	 * Returns new bounds pulled in by a quarter of each span from every side, the central half;
	 * example: latitudes 50 to 54 become 51 to 53. Both corners must be non-null.
	 */
	static public LatLngBounds scaleBounds(LatLngBounds bounds) {
		double boundsLonsize;
		double boundsLatsize;
		
		boundsLonsize = bounds.northeast.longitude - bounds.southwest.longitude;
		boundsLatsize = bounds.northeast.latitude - bounds.southwest.latitude;
		LatLng sw = new LatLng(bounds.southwest.latitude + 0.25 * boundsLatsize, bounds.southwest.longitude + 0.25 * boundsLonsize);
		LatLng ne = new LatLng(bounds.northeast.latitude - 0.25 * boundsLatsize, bounds.northeast.longitude - 0.25 * boundsLonsize);
		return new LatLngBounds(sw, ne);
	}
}
