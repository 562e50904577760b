/*
 * Map-library-neutral calls for adding markers and polylines and moving the camera, expressed in
 * this package's own coordinate types.
 */
package pl.garrinix.acmobile_new.abstractmap;

import java.util.List;

public interface IMap {
	
	IMarker addMarker(MarkerOptions markOpts);

	IPolyline addPolyline(List<LatLng> tableOfCoords, float width, int color);

	LatLngBounds getBounds();

	void moveCamera(LatLngBounds bounds, int padding);

	void moveCamera(LatLng center, int iZoom);
	
	void animateCamera(LatLng coords);
	
}
