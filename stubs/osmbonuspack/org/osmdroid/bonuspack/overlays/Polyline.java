/*
 * Stand-in for osmbonuspack's Polyline (no registry here serves osmbonuspack): an overlay that
 * draws its points, joined, in its colour and width.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Polyline extends Overlay {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<GeoPoint> mPoints = new ArrayList<GeoPoint>();

    public Polyline(Context ctx) {
        super(ctx);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    public void setWidth(float width) {
        mPaint.setStrokeWidth(width);
    }

    public void setPoints(List<GeoPoint> points) {
        mPoints = new ArrayList<GeoPoint>(points);
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow || mPoints.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < mPoints.size(); i++) {
            Point p = mapView.getProjection().toPixels(mPoints.get(i), null);
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        canvas.drawPath(path, mPaint);
    }
}
