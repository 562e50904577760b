/*
 * Stand-in for osmbonuspack's MarkerInfoWindow (no registry here serves osmbonuspack): the bubble
 * of a Marker, showing its title and snippet in the layout's bubble_title and bubble_description
 * (looked up by name: a library has no R of its own).
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.widget.TextView;

import org.osmdroid.views.MapView;

public class MarkerInfoWindow extends InfoWindow {

    public MarkerInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    @Override
    public void onOpen(Object item) {
        Marker marker = (Marker) item;
        setText("bubble_title", marker.getTitle());
        // The snippet is shown as plain text, where osmbonuspack passes it through Html.fromHtml.
        setText("bubble_description", marker.getSnippet());
    }

    @Override
    public void onClose() {
    }

    private void setText(String idName, String text) {
        Context context = mView.getContext();
        TextView view = (TextView) mView.findViewById(
                context.getResources().getIdentifier(idName, "id", context.getPackageName()));
        if (view != null) {
            view.setText(text);
        }
    }
}
