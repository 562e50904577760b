/*
 * Handle returned by OsmMapImpl.addPolyline. remove takes the polyline out of the view's overlay
 * list and invalidates the view, so the line disappears on the next redraw.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;

import pl.garrinix.acmobile_new.abstractmap.IPolyline;

public class OsmPolyline implements IPolyline {
    private Polyline mPoly;
    private MapView mMap;

    public OsmPolyline(Polyline poly, MapView map) {
        mPoly = poly;
        mMap = map;
    }
    
    @Override
    public void remove() {
        mMap.getOverlays().remove(mPoly);
        mMap.invalidate();
        
    }
}
