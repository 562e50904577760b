/*
 * Operations a map fragment offers for keeping vehicle markers, keyed by vehicle id, in step with
 * status updates, plus two string keys and a haveAccount callback giving an account name.
 */
package pl.garrinix.acmobile_new.abstractmap;

import pl.garrinix.acmobile_new.model.VehicleStatuses;

public interface ACMobileIMapFragment {

	public static final String SHOW_LABELS = "show_labels";
	public static final String SHOW_HYBRID = "show_hybrid";
	
	void centerOnVehicle(int vehId);
	
	IMap getMapHandler();
	
	boolean haveMarkers();
	int getMarkersCount();
	
	void refreshMarker(VehicleStatuses vs);
	void removeMarker(int vehId);
	void showWindow(int vehId);
	void zoomToAll();
	void setLabelMenuVisible(boolean visible);
	void zoomIfCreated();
	
	interface haveAccount {
        public String getAccount();
    }
	
}
