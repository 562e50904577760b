/*
 * Map overlay that paints one of two logo drawables in the top-left corner of the map view.
 * setIsBlue chooses the colour, and draw places the chosen drawable 5 pixels in from the corner at
 * its intrinsic size. Nothing is drawn during the shadow pass or while the map is animating.
 */
package pl.garrinix.acmobile_new.abstractmap.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import pl.garrinix.acmobile_new.R;

public class HereLogoOverLay extends Overlay{

    /**
     * This stays false until setIsBlue(true) is called, so the white logo is the default.
     */
    private boolean mIsLogoBlue;
    private Drawable mBlueLogo;
    private Drawable mWhiteLogo;
    private final ResourceProxy mResourceProxy;

    public HereLogoOverLay(Context context) {
        this(context, new DefaultResourceProxyImpl(context));
    }

    public HereLogoOverLay(Context context, DefaultResourceProxyImpl pResourceProxy) {
        super(pResourceProxy);
        mResourceProxy = pResourceProxy;
        mBlueLogo = context.getResources().getDrawable(R.drawable.here_blue);
        mWhiteLogo = context.getResources().getDrawable(R.drawable.here_white);
    }
    
    public void setIsBlue(boolean isBlue) {
        mIsLogoBlue = isBlue;
    }

    @Override
    protected void draw(Canvas c, MapView mapView, boolean shadow) {
        if (!shadow && !mapView.isAnimating()) {
            // Draw the here logo in the top left corner of the screen.
            Drawable d;
            if(mIsLogoBlue) 
                d = mBlueLogo;
            else
                d = mWhiteLogo;
            
            c.save();

            // The bounds are read before setBounds overwrites them, and the restore after drawing
            // depends on this copy.
            Rect mRect = d.getBounds();
            int height = d.getIntrinsicHeight();
            int width = d.getIntrinsicWidth();

            int xOff = 5;
            int yOff = 5;

            // For a 60×20 logo the bounds become (5, 5, 65, 25), so the logo sits just inside the
            // top-left corner.
            d.setBounds(xOff, yOff, xOff + width, yOff + height);

            d.draw(c);
            // Need to restore previous position of bounding rect.
            d.setBounds(mRect);
            c.restore();
        }
    }
}
