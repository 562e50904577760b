/*
 * Shows vehicles as markers on an osmdroid MapView and keeps them in step with status updates.
 * Callers push each status through refreshMarker, which drops any marker for that vehicle id and
 * builds a fresh one in addMarker. The vehicles and markers SparseArrays are keyed by that id and
 * change together. The fragment is retained, so onCreateView builds a new MapView for each new
 * activity and carries over center, zoom and markers. infoWindowOpenFor records whose bubble
 * should reopen after a rebuild, and a tap on empty map clears it. The options menu switches the
 * tile source and labels, and shared preferences store both choices.
 */
package pl.garrinix.acmobile_new.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import pl.garrinix.acmobile_new.ACLiteVehicleList;
import pl.garrinix.acmobile_new.R;
import pl.garrinix.acmobile_new.VehicleInfo;
import pl.garrinix.acmobile_new.abstractmap.ACMobileIMapFragment;
import pl.garrinix.acmobile_new.abstractmap.IMap;
import pl.garrinix.acmobile_new.abstractmap.osm.HereAerialTileSource;
import pl.garrinix.acmobile_new.abstractmap.osm.HereLogoOverLay;
import pl.garrinix.acmobile_new.abstractmap.osm.HereMapTileSource;
import pl.garrinix.acmobile_new.abstractmap.osm.OsmMapImpl;
import pl.garrinix.acmobile_new.abstractmap.osm.VehicleInfoWindow;
import pl.garrinix.acmobile_new.model.VehicleStatuses;
import pl.garrinix.acmobile_new.provider.ACLiteContract;

public class ACMobileOsmMapFragment extends Fragment
		implements ACMobileIMapFragment, Marker.OnMarkerClickListener,
		MapEventsReceiver {

	/** Notifies implementation to set the mapview */
	private boolean justCreated = true;

	private int icon_offset = 30;
	/**
	 * Size of the foreground icon, which onAttach sets to the boat drawable's dimensions;
	 * addMarker uses it to center the foreground on the rotated background.
	 */
	private int icon_x_size = 30;
	private int icon_y_size = 30;

	LayoutInflater inflater;

	/**
	 * Latest status per vehicle id, used to redraw every marker when labels are toggled. markers
	 * stays null until the first addMarker, and haveMarkers and getMarkersCount depend on that.
	 */
	private SparseArray<VehicleStatuses> vehicles;
	private SparseArray<Marker> markers;

	private HereLogoOverLay mHereLogo;

	// bubbles
	private MarkerInfoWindow mInfoWindow;
	private boolean showLabels;
	private Menu menu;
	private boolean show_hybrid;
	private SharedPreferences.Editor editor;
	private MapView mMapView;
	private HereMapTileSource mTileSourceMap;
	private ITileSource mTileSourceSat;
	private MenuItem labelMenuItem; 
	private boolean mIsLabelMenuVisible = true;

	/**
	 * Runs on each attach, before any marker is drawn, so the icon size is known by the time
	 * addMarker runs.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap mBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.ic_map_bg_green);

		icon_offset = Math.max(mBitmap.getHeight(), mBitmap.getWidth());

		mBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.map_boat);
		icon_x_size = mBitmap.getWidth();
		icon_y_size = mBitmap.getHeight();

	}

	/**
	 * With setRetainInstance this runs once across rotations, so the tile sources, logo overlay,
	 * preferences and vehicle map outlive the views that onCreateView rebuilds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		setRetainInstance(true);
		setHasOptionsMenu(true);

		vehicles = new SparseArray<VehicleStatuses>();
		// Same preferences file that onCreateOptionsMenu rereads; the editor kept here persists
		// the menu toggles.
		final SharedPreferences sharedPref = getActivity()
				.getSharedPreferences("ac2mobile_prefs",
						Context.MODE_PRIVATE);

		show_hybrid = sharedPref.getBoolean("show_hybrid", false);
		showLabels = sharedPref.getBoolean("show_labels",
				false);
		editor = sharedPref.edit();

		mTileSourceMap = new HereMapTileSource("normal",
				ResourceProxy.string.mapnik, getActivity().getString(
						R.string.navteq_map_lang));

		mTileSourceSat = new HereAerialTileSource("setalite",
				ResourceProxy.string.mapnik, getActivity().getString(
						R.string.navteq_map_lang));

		mHereLogo = new HereLogoOverLay(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context context = inflater.getContext();
		// The retained instance keeps the new activity's inflater, not the destroyed one's.
		this.inflater = inflater;
		IGeoPoint lastCenter = null;
		int lastZoom = 0;

		if (mMapView != null) {
			// if mapView is not null - this is rotated Activity - let's save
			// last map center and zoom
			lastZoom = mMapView.getZoomLevel();
			lastCenter = mMapView.getMapCenter();
		}
		// The second argument is the tile size in pixels.
		mMapView = new MapView(context, 256);

		// Must come after the MapView is created, because it sets that view's layer type.
		setHardwareAccelerationOff();
		if (show_hybrid) {
			mMapView.setTileSource(mTileSourceSat);
			mHereLogo.setIsBlue(false);
		} else {
			mMapView.setTileSource(mTileSourceMap);
			mHereLogo.setIsBlue(true);
		}
		// Overlays draw in list order, so the logo goes in first, followed by the tap overlay and
		// the markers.
		mMapView.getOverlays().add(mHereLogo);
		mMapView.setMultiTouchControls(true);
		mMapView.setBuiltInZoomControls(true);

		if (lastCenter != null) {
			mMapView.getController().setCenter(lastCenter);
			mMapView.getController().setZoom(lastZoom);
		}

		// A new bubble is bound to this MapView; the loop below moves retained markers onto it.
		mInfoWindow = new VehicleInfoWindow(R.layout.ag_bubble, mMapView);

		// Sends map taps to singleTapConfirmedHelper and longPressHelper on this fragment.
		MapEventsOverlay overlay = new MapEventsOverlay(context, this);

		mMapView.getOverlays().add(overlay);

		// A retained instance keeps its markers: they go on this MapView, with its bubble.
		for (int i = 0; markers != null && i < markers.size(); i++) {
			markers.valueAt(i).setInfoWindow(mInfoWindow);
			mMapView.getOverlays().add(markers.valueAt(i));
		}

		return mMapView;
	}

	/**
	 * Sets a software layer on API 11 and above; older versions have no layer types, so nothing
	 * changes there.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setHardwareAccelerationOff() {
		// Turn off hardware acceleration here, or in manifest
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	}

	/**
	 * Rereads the preferences so titles match the stored state after invalidateOptionsMenu
	 * rebuilds the menu. Each title names the mode the item switches to: in hybrid mode the first
	 * item reads "map". labelMenuItem is kept so setLabelMenuVisible can change it later, and
	 * mIsLabelMenuVisible applies any visibility set before the menu existed.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;

		final SharedPreferences sharedPref = getActivity()
				.getSharedPreferences("ac2mobile_prefs",
						Context.MODE_PRIVATE);

		show_hybrid = sharedPref.getBoolean("show_hybrid", false);
		showLabels = sharedPref.getBoolean("show_labels",
				false);

		menu.add(0, Menu.FIRST, 100,
				show_hybrid ? R.string.map : R.string.satelit);

		// This item toggles vehicle labels.
		labelMenuItem = menu.add(1, ACLiteVehicleList.MENU_SHOW_LABELS, 100,
				showLabels ? R.string.map_hide_labels
						: R.string.map_show_labels);

		labelMenuItem.setVisible(mIsLabelMenuVisible);
	}

	/**
	 * Both toggles flip the field, write it with commit, which saves before returning, and then
	 * invalidate the menu. Any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == Menu.FIRST) {

			show_hybrid = !show_hybrid;

			if (show_hybrid) {
				mMapView.setTileSource(mTileSourceSat);
				mHereLogo.setIsBlue(false);
			} else {
				mMapView.setTileSource(mTileSourceMap);
				mHereLogo.setIsBlue(true);
			}

			menu.findItem(item.getItemId()).setTitle(
					show_hybrid ? R.string.map : R.string.satelit);
			editor.putBoolean("show_hybrid", show_hybrid);
			editor.commit();
			invalidateOnPostHoney();

		}

		else if (item.getItemId() == ACLiteVehicleList.MENU_SHOW_LABELS) {
			showLabels = !showLabels;

			editor.putBoolean("show_labels", showLabels);
			editor.commit();

			menu.findItem(item.getItemId())
					.setTitle(
							showLabels ? R.string.map_hide_labels
									: R.string.map_show_labels);

			invalidateOnPostHoney();

			// Label visibility and anchor are fixed when the icon bitmap is built, so every marker
			// is rebuilt. refreshMarker removes an id and puts it back, so the count and key order
			// stay unchanged during the loop.
			int size = vehicles.size();
			for (int i = 0; i < size; i++) {
				refreshMarker(vehicles.get(vehicles.keyAt(i)));
			}

		}

		else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	@SuppressLint("NewApi")
	private void invalidateOnPostHoney() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

			getActivity().invalidateOptionsMenu();

	}

	/**
	 * Builds the icon by drawing the foreground centered on a rotated background, placing that in
	 * the inflated label layout, and rendering the whole layout into one bitmap. The marker and
	 * status are then stored under v.id.
	 */
	private void addMarker(final VehicleStatuses v) {
		if (markers == null) {
			markers = new SparseArray<Marker>();
		}

		// create bitmap from resource
		final View view = inflater.inflate(R.layout.map_label, null, false);
		String title = v.name;
		((TextView) view.findViewById(R.id.veh_label)).setText(title);

		Bitmap bitmapOrg = BitmapFactory.decodeResource(getActivity()
				.getResources(), v.getMapIconResourceBG());

		Matrix matrix = new Matrix();
		matrix.postScale(1f, 1f);
		// The 45-degree offset is added before wrapping: an angle of 350 gives (350 + 45) % 360 =
		// 35 degrees.
		matrix.postRotate((v.angle + 45) % 360);

		// With a rotation matrix the result grows to fit the rotated image, so its size can differ
		// from the source.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
				bitmapOrg.getWidth(), bitmapOrg.getHeight(), matrix, true);

		// Canvas needs a mutable bitmap, so the rotated result is copied to an ARGB_8888 one
		// before drawing.
		Bitmap mutableBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888,
				true);
		Canvas singleUseCanvas = new Canvas(mutableBitmap);

		// Centers the foreground: a 42-pixel-wide background with a 30-pixel icon gives 21 - 15 =
		// 6.
		float imgOffX = mutableBitmap.getWidth() / 2f - icon_x_size / 2f;
		float imgOffY = mutableBitmap.getHeight() / 2f - icon_y_size / 2f;

		singleUseCanvas.drawBitmap(BitmapFactory.decodeResource(getActivity()
				.getResources(), v.getMapIconResourceFG()), imgOffX, imgOffY,
				null);

		
		((ImageView) view.findViewById(R.id.veh_icon)).setImageBitmap(mutableBitmap);
		view.findViewById(R.id.veh_icon).bringToFront();
		if (showLabels)
			view.findViewById(R.id.veh_label)
					.setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.veh_label)
					.setVisibility(View.GONE);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		// Before any measure the measured sizes are 0, so both specs are 0, which is UNSPECIFIED
		// mode, and the view takes its content size.
		view.measure(View.MeasureSpec.getSize(view.getMeasuredWidth()), View.MeasureSpec
				.getSize(view.getMeasuredHeight()));
		Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas bitmapCanvas = new Canvas(bitmap);
		// The view has no parent, so it is laid out by hand before being drawn into a bitmap of
		// exactly its measured size.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.draw(bitmapCanvas);

		GeoPoint position = new GeoPoint(v.lat, v.lon);

		Marker marker = new Marker(mMapView);
		marker.setPosition(position);

		marker.setIcon(new BitmapDrawable(mMapView.getContext().getResources(),
				bitmap));

		marker.setTitle(v.name);
		marker.setSnippet(v.vehocity + getActivity().getString(
				R.string.km_h));
		// With labels the anchor x is half the height divided by the width. A view 60 px tall and
		// 200 px wide gives 0.15, so the point 30 px from the left edge sits on the position.
		// Without labels the icon's center does.
		if (showLabels) {
			marker.setInfoWindowAnchor(view.getMeasuredHeight() / 2f
					/ view.getMeasuredWidth(), 0);
			marker.setAnchor(view.getMeasuredHeight() / 2f
					/ view.getMeasuredWidth(), 0.5f);
		} else {
			marker.setInfoWindowAnchor(0.5f, 0f);
			marker.setAnchor(0.5f, 0.5f);
		}
		marker.setOnMarkerClickListener(this);

		// The hosting activity must implement haveAccount, or this cast fails.
		v.uri = ContentUris.withAppendedId(ACLiteContract.VehicleStatusTable
				.getURI(((ACMobileIMapFragment.haveAccount) getActivity()).getAccount()), v.id);
		marker.setRelatedObject(v);
		marker.setInfoWindow(mInfoWindow);

		mMapView.getOverlays().add(marker);
		// Reopens the bubble after a rebuild, for the vehicle whose bubble was last opened.
		if (v.id == infoWindowOpenFor)
			marker.showInfoWindow();

		vehicles.put(v.id, v);
		// SparseArray.append is fastest for ids above every existing key and works like put
		// otherwise.
		markers.append(v.id, marker);
		mMapView.invalidate();
	}
	
	
	/**
	 * Bounds and the old position are read before the marker is replaced. The extra step below
	 * runs only when this vehicle's bubble is open and its old position was on screen.
	 */
	@Override
	public void refreshMarker(VehicleStatuses v) {

		GeoPoint p = new GeoPoint(v.lat, v.lon);
		BoundingBoxE6 bounds = mMapView.getBoundingBox();
		Marker marker = null;
		GeoPoint prevPosition = null;
		
	
		if(markers != null)
			marker = markers.get(v.id);

		if(marker != null) {
			prevPosition = marker.getPosition();
			removeMarker(v.id);
		}
		addMarker(v);
		
		// Not null here, because addMarker always creates the array and stores this id.
		marker = markers.get(v.id);
		
		if (marker != null && (infoWindowOpenFor == v.id)) {
			// A marker with no previous position was not on screen.
			if(bounds != null && prevPosition != null && bounds.contains(prevPosition)){
				marker.showInfoWindow();
				// Pans only when the new position falls outside a box 1.25 times the visible one,
				// so a small move just past the edge leaves the view still.
				if(!scaleBounds(bounds).contains(p)) {
					mMapView.getController().animateTo(p);
				}
			}
		}
	}

	private static BoundingBoxE6 scaleBounds(BoundingBoxE6 bounds) {
		return bounds.increaseByScale(1.25f);
	}
	
	/**
	 * Once any marker exists, the id must have one, because its marker is removed from the map
	 * before the array entry is deleted.
	 */
	@Override
	public void removeMarker(int id) {
		
		if(markers != null) {
			Marker m = markers.get(id);
			m.remove(mMapView);
			markers.remove(id);
		}
		vehicles.remove(id);
	}

	/**
	 * Sets zoom 12 first, then animates to the marker. An unknown id, or no markers yet, does
	 * nothing.
	 */
	@Override
	public void centerOnVehicle(int id) {
		if (markers != null) {
			Marker m = markers.get(id);
	
			if (m != null) {
				mMapView.getController().setZoom(12);
				mMapView.getController().animateTo(m.getPosition());
			}
		}
	}

	/* notifies implementation to zoom to the markers if it was just created */
	@Override
	public void zoomIfCreated() {
		if (justCreated) {
			justCreated = false;
			zoomToAll();
		}
	}
	
	/**
	 * Centers on the midpoint of the markers' bounding box in E6 degrees, then fits the span.
	 * Markers at latitudes 52000000 and 54000000 give center 53000000 and span 2000000. The sums
	 * stay within int, since longitudes reach at most 180000000.
	 */
	@Override
	public void zoomToAll() {
		if (markers != null) {

			int minLat = Integer.MAX_VALUE;
			int minLon = Integer.MAX_VALUE;
			int maxLat = Integer.MIN_VALUE;
			int maxLon = Integer.MIN_VALUE;
			int latitudeE6 = Integer.MAX_VALUE;
			int longitudeE6 = Integer.MAX_VALUE;
			for (int i = 0; i < markers.size(); i++) {
				// Get the corresponding marker
				int vehId = markers.keyAt(i);
				Marker marker = markers.get(vehId);
				latitudeE6 = marker.getPosition().getLatitudeE6();
				longitudeE6 = marker.getPosition().getLongitudeE6();

				minLat = Math.min(minLat, latitudeE6);
				minLon = Math.min(minLon, longitudeE6);
				maxLat = Math.max(maxLat, latitudeE6);
				maxLon = Math.max(maxLon, longitudeE6);
			}
			// skip when there were no markers to span
			if (minLat != Integer.MAX_VALUE)
				 {
				mMapView.getController().setCenter(
						new GeoPoint((minLat + maxLat) / 2,
								(minLon + maxLon) / 2));
				mMapView.getController().setZoom(12);
				mMapView.getController().zoomToSpan(maxLat - minLat,
						maxLon - minLon);
			}
		}
	}

	/**
	 * Records the id so later rebuilds and refreshes reopen this bubble. Ids without a marker are
	 * ignored.
	 */
	@Override
	public void showWindow(int selectedVehisleId) {
		if (markers != null && markers.get(selectedVehisleId) != null) {
			infoWindowOpenFor = selectedVehisleId;
			markers.get(selectedVehisleId).showInfoWindow();
		}
	}

	/**
	 * Each call wraps the current MapView, so a handler taken before a rotation still refers to
	 * the old view.
	 */
	@Override
	public IMap getMapHandler() {
		// map implementation depends on the fragment
		return new OsmMapImpl(mMapView);
	}

	@Override
	public int getMarkersCount() {
		return markers != null ? markers.size() : 0;
	}

	@Override
	public boolean haveMarkers() {
		return markers != null;
	}

	private static VehicleStatuses getVehFromMarker(Marker m) {
		return (VehicleStatuses) m.getRelatedObject();
	}

	/**
	 * Vehicle id whose bubble is open, or -1 when there is none.
	 */
	private int infoWindowOpenFor = -1;

	/**
	 * A first tap opens the bubble and records the vehicle. A tap on a marker whose bubble is
	 * already open starts VehicleInfo with the vehicle status URI. A marker with no related
	 * vehicle returns false, so osmdroid's default handling runs.
	 */
	@Override
	public boolean onMarkerClick(Marker marker, MapView mapView) {
		boolean result = true;
		VehicleStatuses v = getVehFromMarker(marker);

		if (v == null)
			result = false;

		else if (marker.isInfoWindowShown()) {
			ACMobileIMapFragment.haveAccount activity = (ACMobileIMapFragment.haveAccount) getActivity();
			final Uri uri = ContentUris.withAppendedId(
					ACLiteContract.VehicleStatusTable.getURI(activity
							.getAccount()),
					v.id);

			// Pass vehicle status uri to VehicleInfo via intent
			Intent intent = new Intent(getActivity(), VehicleInfo.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(uri);

			startActivity(intent);
		} else {
			marker.showInfoWindow();
			infoWindowOpenFor = v.id;
		}
		return result;
	}

	@Override
	public boolean longPressHelper(GeoPoint arg0) {
	
		return false;
	}

	/**
	 * Forgets the open bubble and closes every bubble. It returns false, so the tap is not
	 * consumed.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint arg0) {
		infoWindowOpenFor = -1;
		InfoWindow.closeAllInfoWindowsOn(mMapView); 
		return false;
	}

	/**
	 * The stored flag is reapplied when onCreateOptionsMenu builds a new menu. An existing item
	 * changes at once.
	 */
	@Override
	public void setLabelMenuVisible(boolean visible) {

		mIsLabelMenuVisible = visible;
		if(labelMenuItem != null)
			labelMenuItem.setVisible(visible);
		
	}

}
