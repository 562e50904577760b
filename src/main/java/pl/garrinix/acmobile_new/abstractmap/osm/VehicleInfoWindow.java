/*
 * Vehicle bubble for osmdroid markers: it only hands the given layout and map view to
 * MarkerInfoWindow, which fills and shows it.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

/**
 * The vehicle bubble: with ag_bubble it shows the marker's title (vehicle name) and snippet
 * (speed).
 */
public class VehicleInfoWindow extends MarkerInfoWindow {

    public VehicleInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }
}
