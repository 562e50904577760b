/*
 * Stand-in for osmbonuspack's Marker (no registry here serves osmbonuspack): an overlay that draws
 * its icon at its point and anchor, takes single taps on the icon, keeps a related object, and
 * opens, closes and reports its info window (by default one on the app's bonuspack_bubble layout).
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {
    public static final float ANCHOR_CENTER = 0.5f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    private GeoPoint mPosition = new GeoPoint(0.0, 0.0);
    private Drawable mIcon;
    private String mTitle;
    private String mSnippet;
    private float mAnchorU = ANCHOR_CENTER, mAnchorV = 1.0f;
    private float mIWAnchorU = ANCHOR_CENTER, mIWAnchorV = 0.0f;
    private Object mRelatedObject;
    private MarkerInfoWindow mInfoWindow;
    private OnMarkerClickListener mOnMarkerClickListener;

    /** Gives the marker the default bubble when the app has a layout named bonuspack_bubble. */
    public Marker(MapView mapView) {
        super(mapView.getContext());
        Context context = mapView.getContext();
        // Only the bubble is set up here; osmbonuspack's constructor also gives a default marker
        // icon. So this marker draws nothing and ignores taps until setIcon is called.
        int layout = context.getResources().getIdentifier("bonuspack_bubble", "layout", context.getPackageName());
        if (layout != 0) {
            mInfoWindow = new MarkerInfoWindow(layout, mapView);
        }
    }

    public void setPosition(GeoPoint position) {
        mPosition = position.clone();
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setInfoWindowAnchor(float u, float v) {
        mIWAnchorU = u;
        mIWAnchorV = v;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setRelatedObject(Object relatedObject) {
        mRelatedObject = relatedObject;
    }

    public Object getRelatedObject() {
        return mRelatedObject;
    }

    public void setInfoWindow(MarkerInfoWindow infoWindow) {
        mInfoWindow = infoWindow;
    }

    public void showInfoWindow() {
        if (mInfoWindow == null) {
            return;
        }
        int w = mIcon == null ? 0 : mIcon.getIntrinsicWidth();
        int h = mIcon == null ? 0 : mIcon.getIntrinsicHeight();
        mInfoWindow.open(this, mPosition, (int) ((mIWAnchorU - mAnchorU) * w), (int) ((mIWAnchorV - mAnchorV) * h));
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            mInfoWindow.close();
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindow != null && mInfoWindow.getItem() == this;
    }

    public void remove(MapView mapView) {
        hideInfoWindow();
        mapView.getOverlays().remove(this);
    }

    /** The icon's rectangle on screen, from the point and the anchor. */
    private Rect bounds(MapView mapView) {
        Point p = mapView.getProjection().toPixels(mPosition, null);
        int w = mIcon.getIntrinsicWidth();
        int h = mIcon.getIntrinsicHeight();
        int left = p.x - (int) (mAnchorU * w);
        int top = p.y - (int) (mAnchorV * h);
        return new Rect(left, top, left + w, top + h);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mIcon == null) {
            return;
        }
        mIcon.setBounds(bounds(mapView));
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if (mIcon == null || !bounds(mapView).contains((int) e.getX(), (int) e.getY())) {
            return false;
        }
        if (mOnMarkerClickListener != null) {
            return mOnMarkerClickListener.onMarkerClick(this, mapView);
        }
        // Without a listener this only opens the bubble; osmbonuspack's default click also pans
        // the map to the marker.
        showInfoWindow();
        return true;
    }
}
