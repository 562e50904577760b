/*
 * Rectangle given by southwest and northeast corners, empty until a point is included, that grows
 * by include and tests points by contains. The two-argument constructor stores the given corners
 * themselves, so later include calls change those objects.
 */
package pl.garrinix.acmobile_new.abstractmap;

public class LatLngBounds {
	
	public LatLng southwest;
	public LatLng northeast;
	
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		super();
		this.southwest = southwest;
		this.northeast = northeast;
	}
	
	public LatLngBounds () {
		super();
		this.southwest = null;
		this.northeast = null;
	}
	
	public boolean contains(LatLng p){
		if(this.southwest == null || this.northeast == null) return false;
			
		// Inequalities are strict, so a point on an edge counts as outside; no case handles
		// longitude wrapping.
		if(p.latitude > this.southwest.latitude &&
			p.latitude < this.northeast.latitude &&
			p.longitude > this.southwest.longitude &&
			p.longitude < this.northeast.longitude ) {
			return true;
		} else {
			return false;
		}
		
	}

	public void include(LatLng p) {
		if(this.southwest != null && this.northeast != null) {
			// Example: corners (50, 19) and (50, 19), including (52, 18), give southwest (50, 18)
			// and northeast (52, 19).
			if(this.southwest.latitude > p.latitude) this.southwest.latitude = p.latitude;
			if(this.southwest.longitude > p.longitude) this.southwest.longitude = p.longitude;
			if(this.northeast.latitude < p.latitude) this.northeast.latitude = p.latitude;
			if(this.northeast.longitude < p.longitude) this.northeast.longitude = p.longitude;
		} else {
			// Both corners are new copies, so growing the bounds never alters the caller's point.
			this.northeast = new LatLng(p.latitude, p.longitude);
			this.southwest = new LatLng(p.latitude, p.longitude);
		}
	}
}
