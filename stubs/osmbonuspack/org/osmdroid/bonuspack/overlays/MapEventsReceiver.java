/*
 * Stand-in for osmbonuspack's MapEventsReceiver (no registry here serves osmbonuspack): gets the
 * map taps and long presses that MapEventsOverlay passes on.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {
    boolean singleTapConfirmedHelper(GeoPoint p);

    boolean longPressHelper(GeoPoint p);
}
