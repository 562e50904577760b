/*
 * Adapts the app's IMap interface to an osmdroid MapView, with camera calls going through the
 * view's controller. addPolyline and addMarker convert LatLng values to GeoPoint and push a new
 * overlay onto the view's overlay list. Each returns an OsmPolyline or OsmMarker that keeps both
 * the overlay and the view, so it can remove itself later. The item-gesture callbacks return
 * false, leaving those taps unhandled.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import pl.garrinix.acmobile_new.abstractmap.IMap;
import pl.garrinix.acmobile_new.abstractmap.IMarker;
import pl.garrinix.acmobile_new.abstractmap.IPolyline;
import pl.garrinix.acmobile_new.abstractmap.LatLng;
import pl.garrinix.acmobile_new.abstractmap.LatLngBounds;
import pl.garrinix.acmobile_new.abstractmap.MarkerOptions;

public class OsmMapImpl implements IMap, ItemizedIconOverlay.OnItemGestureListener<OverlayItem>{
    private final MapView mMap;
    
    public OsmMapImpl(MapView mMapView) {
        mMap = mMapView;
    }
    
    @Override
    public LatLngBounds getBounds() {
        BoundingBoxE6 b = mMap.getBoundingBox();

        // BoundingBoxE6 stores microdegrees, so dividing by 1e6 gives degrees; for example,
        // 52229676 becomes 52.229676.
        LatLng sw = new LatLng(b.getLatSouthE6() / 1e6, b.getLonWestE6() / 1e6);
        LatLng ne = new LatLng(b.getLatNorthE6() / 1e6, b.getLonEastE6() / 1e6);

        return new LatLngBounds(sw, ne);
    }

    @Override
    public void animateCamera(LatLng latLng) {
        mMap.getController().animateTo(new GeoPoint(latLng.latitude, latLng.longitude));
    }

    @Override
    public void moveCamera(LatLng latLng, int zoom) {
        // The centre is set before the zoom, and both take effect at once, unlike animateCamera,
        // which pans and leaves the zoom as it is.
        mMap.getController().setCenter(new GeoPoint(latLng.latitude, latLng.longitude));
        mMap.getController().setZoom(zoom);
    }

    @Override
    public IPolyline addPolyline(List<LatLng> mPoints, float width, int color) {
        ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
         // Points keep the input order, and an empty list yields a polyline with no points.
         for( LatLng ll : mPoints ) {
             points.add(new GeoPoint(ll.latitude, ll.longitude));
         }
         
         Polyline poly = new Polyline(mMap.getContext());
         poly.setColor(color);
         poly.setWidth(width);
         poly.setPoints(points);
         // Overlays draw in list order, so the new line draws above earlier overlays. The wrapper
         // keeps the view so that remove can find the line again.
         mMap.getOverlays().add(poly);
         return new OsmPolyline(poly, mMap);
        
    }

    @Override
    public void moveCamera(LatLngBounds bounds, int padding) {
        // The box takes north, east, south and west in that order, read from the northeast and
        // southwest corners.
        BoundingBoxE6 boundingBox = new BoundingBoxE6(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
        mMap.zoomToBoundingBox(boundingBox);
        
    }

    @Override
    public IMarker addMarker(MarkerOptions mo) {
        GeoPoint p = new GeoPoint(mo.position.latitude, mo.position.longitude);
        Marker m = new Marker(mMap);
        m.setPosition(p);
        m.setSnippet(mo.snippet);
        m.setTitle(mo.tiltle);
        // mo.resource is wrapped with the view's resources, so the bitmap drawable uses the
        // screen's density.
        Drawable logo = new BitmapDrawable(mMap.getContext().getResources(), mo.resource);
        m.setIcon(logo);
        // Centre anchoring puts the middle of the icon, not its bottom edge, on the position.
        m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        mMap.getOverlays().add(m);
        return new OsmMarker(m, mMap);
    }

    @Override
    public boolean onItemSingleTapUp(int index, OverlayItem item) {
        return false;
    }

    @Override
    public boolean onItemLongPress(int index, OverlayItem item) {
        return false;
    }

}
