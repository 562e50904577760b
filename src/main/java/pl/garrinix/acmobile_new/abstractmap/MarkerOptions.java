/*
 * Plain holder of a marker's title, snippet, bitmap, position and anchor, passed to
 * IMap.addMarker.
 */
package pl.garrinix.acmobile_new.abstractmap;

import android.graphics.Bitmap;

public class MarkerOptions {
	
	public String tiltle;
	public String snippet;
	public Bitmap resource;
	public LatLng position;
	public float anchor_x;
	public float anchor_y;
	
}
