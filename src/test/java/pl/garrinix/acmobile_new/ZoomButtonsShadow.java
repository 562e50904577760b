/*
 * Replaces Robolectric's zoom-button shadow with enable and speed setters that do nothing and a
 * visibility that is only stored. As a result, isVisible returns the value last passed to
 * setVisible, or false before any call.
 */
package pl.garrinix.acmobile_new;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Robolectric's own shadow builds the controller without its controls, so osmdroid's zoom calls
 * would hit a null; this host-side shadow takes those calls and keeps the visibility.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsShadow extends ShadowZoomButtonsController {
    /**
     * The only state kept; it starts false.
     */
    private boolean visible;

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomSpeed(long speed) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }
}
