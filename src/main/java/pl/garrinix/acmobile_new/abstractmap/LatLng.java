/*
 * Mutable coordinate pair; LatLngBounds.include changes its public fields in place.
 */
package pl.garrinix.acmobile_new.abstractmap;

public class LatLng {

	public double latitude;
	
	public double longitude;
	
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
}
