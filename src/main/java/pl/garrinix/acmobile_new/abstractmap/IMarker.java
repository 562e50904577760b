/*
 * Handle to a placed marker: move it, change its snippet, show or hide its info window, remove it.
 */
package pl.garrinix.acmobile_new.abstractmap;

public interface IMarker {
	
	void remove();

	void showInfoWindow();

	void setPosition(pl.garrinix.acmobile_new.abstractmap.LatLng latLng);

	boolean isInfoWindowShown();

	void hideInfoWindow();

	void setSnippet(String string);
	
}
