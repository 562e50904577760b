/*
 * Handle to a drawn polyline whose only operation is removal.
 */
package pl.garrinix.acmobile_new.abstractmap;

public interface IPolyline {

	void remove();
	
}
