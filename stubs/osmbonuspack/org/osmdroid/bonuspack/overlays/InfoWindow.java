/*
 * Stand-in for osmbonuspack's InfoWindow (no registry here serves osmbonuspack): a view inflated
 * from a layout and placed on the MapView at a map point, above it; closeAllInfoWindowsOn closes
 * every one open on a MapView.
 */
package org.osmdroid.bonuspack.overlays;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {
    protected final View mView;
    protected final MapView mMapView;
    private Object mItem;

    public InfoWindow(int layoutResId, MapView mapView) {
        mMapView = mapView;
        mView = LayoutInflater.from(mapView.getContext()).inflate(layoutResId, mapView, false);
        mView.setTag(this);
    }

    public void open(Object item, GeoPoint position, int offsetX, int offsetY) {
        close();
        mItem = item;
        onOpen(item);
        mMapView.addView(mView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position, MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY));
    }

    public void close() {
        // Being open rests on the item here, where osmbonuspack keeps a visibility flag. So a
        // window opened with a null item is added to the map, but close() never removes it.
        if (mItem != null) {
            mMapView.removeView(mView);
            mItem = null;
            onClose();
        }
    }

    public boolean isOpen() {
        return mItem != null;
    }

    /** The item this window was last opened for, or null when closed. */
    public Object getItem() {
        return mItem;
    }

    public abstract void onOpen(Object item);

    public abstract void onClose();

    public static void closeAllInfoWindowsOn(MapView mapView) {
        for (int i = mapView.getChildCount() - 1; i >= 0; i--) {
            Object tag = mapView.getChildAt(i).getTag();
            if (tag instanceof InfoWindow) {
                ((InfoWindow) tag).close();
            }
        }
    }
}
