/*
 * Wraps an osmdroid Marker together with the MapView it sits on. Each IMarker call changes the
 * marker and then invalidates the view so the map redraws. When an info window is open and its
 * data changes, it is closed and reopened to show the new position or snippet.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import pl.garrinix.acmobile_new.abstractmap.IMarker;
import pl.garrinix.acmobile_new.abstractmap.LatLng;

public class OsmMarker implements IMarker {
    private MapView mMap;
    private Marker mMarker;
    
    public OsmMarker(Marker m, MapView map) {
        mMap = map;
        mMarker = m;
    }

    @Override
    public void setPosition(LatLng latLng) {
        GeoPoint p = new GeoPoint(latLng.latitude, latLng.longitude);
        mMarker.setPosition(p);
        // Reopening rebuilds the window at the new position, while a closed window stays closed.
        if(mMarker.isInfoWindowShown()) {
            mMarker.hideInfoWindow();
            mMarker.showInfoWindow();
        }
        mMap.invalidate();
    }
    
    @Override
    public void setSnippet(String string) {
        mMarker.setSnippet(string);
        if(mMarker.isInfoWindowShown()) {
            mMarker.hideInfoWindow();
            mMarker.showInfoWindow();
        }
        mMap.invalidate();
    }

    @Override
    public boolean isInfoWindowShown() {
        return mMarker.isInfoWindowShown();
    }

    @Override
    public void hideInfoWindow() {
        mMarker.hideInfoWindow();
        mMap.invalidate();
    }

    @Override
    public void showInfoWindow() {
        mMarker.showInfoWindow();
        mMap.invalidate();
    }

    @Override
    public void remove() {
        // Taking the marker out of the overlay list stops it being drawn, and an open info window
        // is closed as well.
        mMap.getOverlays().remove(mMarker);
        if(mMarker.isInfoWindowShown()) {
            mMarker.hideInfoWindow();
        }
        mMap.invalidate();        
    }
}
