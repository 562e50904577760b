/*
 * Shows vehicle positions on a map in single-pane layouts. It reads one account's vehicle status
 * rows from the content provider and keeps the last status per id, so the map fragment gets only
 * new, changed or removed markers. The intent's data URI names the account and ends in either
 * "statuses" or a vehicle id; that vehicle's info window is opened and centred once it has loaded.
 * onResume loads markers, registers a content observer and starts sync, and onPause stops sync and
 * unregisters. Whole-table changes rerun refreshMarkers, and per-vehicle URIs go through
 * refreshMarker.
 */
package pl.garrinix.acmobile_new;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import pl.garrinix.acmobile_new.abstractmap.ACMobileIMapFragment;
import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.model.VehicleStatuses;
import pl.garrinix.acmobile_new.provider.ACLiteContract;

public class ACLiteMap extends FragmentActivity implements ACMobileIMapFragment.haveAccount {
	
	private ACMobileIMapFragment fragment;
	private AccountsHelper mAccountHelper;
	/**
	 * Vehicle id whose info window is still to be opened, or -1 when none is pending; reset to -1
	 * once shown.
	 */
	private int openInfoWindowIn;
	/**
	 * Last status seen per vehicle id, compared with fresh rows so unchanged markers are not
	 * redrawn.
	 */
	private HashMap<Integer,VehicleStatuses> mVehicles;
	private ContentObserver mObserver;
	/**
	 * Vehicle id from the intent URI, or -1 for the whole list; onResume zooms over all markers
	 * only when it is -1.
	 */
	private int vehId;
	
	@Override
    public String getAccount() {
        return mAccountHelper.mAccount.name;
    }
	
	@Override
	protected void onDestroy() {
		if (mAccountHelper != null) mAccountHelper.destroy(this);
		super.onDestroy();
	}

	/**
	 * Runs when the activity is reused with a new URI: it reparses the target vehicle and swaps
	 * the account helper for one built from the new URI, destroying the old one first.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		final Uri uri = intent.getData();
		final String vid = uri.getLastPathSegment();
		openInfoWindowIn = -1;
		vehId = -1;
		// Any last segment other than "statuses" must parse as an integer, or parseInt throws.
		// Unlike onCreate, the info window is always requested here.
		if(!vid.equals("statuses")) openInfoWindowIn = vehId =  Integer.parseInt(vid);

		mAccountHelper.destroy(this);
		mAccountHelper = new AccountsHelper(this, ACLiteContract.VehicleStatusTable.getURIAccountName(uri));
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		
		final Intent i = getIntent();
		final Uri uri = i.getData();
		final String vid = uri.getLastPathSegment();

		mVehicles = new HashMap<Integer,VehicleStatuses>();

		// On the two-pane path, fragment, account helper and observer are never created;
		// onDestroy's null check on mAccountHelper covers this.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			/**if dual panel go to vehicle list*/
			finish();
		} else {
			openInfoWindowIn = -1;
			vehId = -1;
			if(!vid.equals("statuses")) vehId =  Integer.parseInt(vid);
			fragment = (ACMobileIMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_in_map_activity);
			
			// A retained fragment keeps its markers across configuration changes. Only a fresh,
			// empty fragment is retained and given the pending window, so a rotation does not
			// reopen it.
			if(fragment.getMarkersCount() == 0) {
				((Fragment) fragment).setRetainInstance(true);
				openInfoWindowIn = vehId;
			}
			mAccountHelper = new AccountsHelper(this, ACLiteContract.VehicleStatusTable.getURIAccountName(uri));
			
			
			// new Handler() binds to the looper of the thread running onCreate, so observer
			// callbacks arrive on the UI thread, where the fragment can be touched.
			mObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					refreshMarkers();
				}
				
				@Override
				public void onChange(boolean selfChange, Uri uri) {					
					// Whole-table notifications end in "statuses" and reload everything; any other
					// URI is treated as one vehicle whose last segment is its id.
					if(uri.getLastPathSegment().equals("statuses")) refreshMarkers();
					else refreshMarker(uri);
				}
			};
			setupActionBar();
		}
	}
	
	@SuppressLint("NewApi")
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb on, so older devices skip this setup.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// The vehicle list's item ids, matched by the cases in onOptionsItemSelected.
		final MenuItem allOnMapPosition = menu.add(Menu.NONE, ACLiteVehicleList.MENU_ZOOM_ALL, Menu.NONE, R.string.show_all);
		menu.add(1, ACLiteVehicleList.MENU_HELP, Menu.NONE, R.string.help);
			
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) allOnMapPosition.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch(itemId) {
			case ACLiteVehicleList.MENU_ZOOM_ALL:
				fragment.zoomToAll();
				break;
				
			case ACLiteVehicleList.MENU_HELP:
				/**show help*/
				final Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.map_help)));
				startActivity(it);
				break;
			
			case android.R.id.home:
				/**start parent activity - vehilcle list*/
				final Intent intent = new Intent(this, ACLiteVehicleList.class);
		        // CLEAR_TOP returns to an existing list instance and finishes activities above it,
		        // instead of stacking a new list.
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
				break;
			
			
			default: handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Syncs one vehicle. One row adds the marker, or replaces it when VehicleStatuses.equals
	 * reports a change. Zero rows means the vehicle is gone, so its id is parsed from the URI and
	 * the marker removed. More rows throw InternalError. Does nothing while there is no account.
	 */
	private void refreshMarker(Uri vstatusUri) {
		if(mAccountHelper.mAccount != null) {
			// The projection order fixes the indexes below: 0 id, 1 lat, 2 lon, 3 name, 4
			// vehocity, 5 angle, 8 type, 9 ignition. The constructor gets index 2 before index 1.
			final Cursor c = getContentResolver().query(vstatusUri, new String[] {"_id", "lat", "lon", "name", "vehocity", "angle", "gps", "location", "type", "ignition"}, null, null, null);	
			
			if(c.getCount() == 1) {
				while(c.moveToNext()) {
					final Boolean ignition;
					// The ignition column maps 1 to true, 0 to false and any other value to null.
					if(c.getInt(9) == 1) {
						ignition = true;
					} else if(c.getInt(9) == 0) {
						ignition = false;
					} else {
						ignition = null;
					}

					final VehicleStatuses newVehicleStatuses = new VehicleStatuses(c.getInt(0), c.getString(3), c.getDouble(2), c.getDouble(1), c.getShort(4), c.getInt(8), ignition, (short) c.getInt(5));
					final VehicleStatuses oldVehicleStatuses = mVehicles.get(newVehicleStatuses.id);
					if(oldVehicleStatuses == null) {
						mVehicles.put(newVehicleStatuses.id, newVehicleStatuses);
						fragment.refreshMarker(newVehicleStatuses);
					} else {
						if(!oldVehicleStatuses.equals(newVehicleStatuses)) {
							mVehicles.put(newVehicleStatuses.id, newVehicleStatuses);
							fragment.refreshMarker(newVehicleStatuses);
						}
					}
				}
			} else if(c.getCount() == 0) {
				String urlVidStr = vstatusUri.getLastPathSegment();
				int vid = Integer.parseInt(urlVidStr);
				mVehicles.remove(vid);
				fragment.removeMarker(vid);
			} else {
				throw new InternalError();
			}
			c.close();
			
			// The pending window opens only once its vehicle is in mVehicles; otherwise it waits
			// for a later refresh. Example: URI ending "17" sets it to 17, and the first refresh
			// containing id 17 shows and centres it, then resets it to -1.
			if(openInfoWindowIn != -1 && mVehicles.get(openInfoWindowIn) != null){
				fragment.showWindow(openInfoWindowIn);
				fragment.centerOnVehicle(openInfoWindowIn);
				openInfoWindowIn = -1;
			}
		}
	}
	
	/**
	 * Refresh markers.
	 */
	protected void refreshMarkers() {
		// Full resync: adds or updates a marker for every row, then removes markers for ids no
		// longer returned.
		if(mAccountHelper.mAccount != null) {
			final Cursor c = getContentResolver().query(ACLiteContract.VehicleStatusTable.getURI(mAccountHelper.mAccount.name), new String[] {"_id", "lat", "lon", "name", "vehocity", "angle", "gps", "location", "type", "ignition"}, null, null, null);
			
			// Ids returned by this query. Any key in mVehicles missing here has been deleted from
			// the table.
			HashSet<Integer> newVehicleIds = new HashSet<Integer>();
			
			while(c.moveToNext()) {
				final Boolean ignition;
				if(c.getInt(9) == 1) {
					ignition = true;
				} else if(c.getInt(9) == 0) {
					ignition = false;
				} else {
					ignition = null;
				}

				final VehicleStatuses newVehicleStatuses = new VehicleStatuses(c.getInt(0), c.getString(3), c.getDouble(2), c.getDouble(1), c.getShort(4), c.getInt(8), ignition, (short) c.getInt(5));
				final VehicleStatuses oldVehicleStatuses = mVehicles.get(newVehicleStatuses.id);
				if(oldVehicleStatuses == null) {
					mVehicles.put(newVehicleStatuses.id, newVehicleStatuses);
					fragment.refreshMarker(newVehicleStatuses);
				} else {
					if(!oldVehicleStatuses.equals(newVehicleStatuses)) {
						mVehicles.put(newVehicleStatuses.id, newVehicleStatuses);
						fragment.refreshMarker(newVehicleStatuses);
					}
				}
				newVehicleIds.add(newVehicleStatuses.id);
			}
			
			c.close();
			
			// Stale ids are collected first, because removing from mVehicles while iterating its
			// keySet would throw ConcurrentModificationException.
			ArrayList<Integer> removedIds = new ArrayList<Integer>();
			for(Integer vs : mVehicles.keySet()) {
				if(!newVehicleIds.contains(vs)) {
					removedIds.add(vs);
				}
			}
			for(Integer vs : removedIds) {
				mVehicles.remove(vs);
				fragment.removeMarker(vs);
			}
			
			if(openInfoWindowIn != -1 && mVehicles.get(openInfoWindowIn) != null){
				fragment.showWindow(openInfoWindowIn);
				fragment.centerOnVehicle(openInfoWindowIn);
				openInfoWindowIn = -1;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both branches reload markers. Only a first start with no target vehicle zooms over all
		// markers, so a single-vehicle start keeps the centring done for its info window.
		if(!fragment.haveMarkers()) { /** no marker is displayed, so this is the first fragment start*/
			refreshMarkers();
			if(vehId == -1) fragment.zoomIfCreated();/*zoom on many marker position instead of do zoom on single marker*/		
		} else {
			refreshMarkers();
		}
		// Registered after the first load, when there is an account. Descendant notification is on
		// so per-vehicle URIs also arrive; this is undone in onPause.
		if(mAccountHelper.mAccount != null)
			getContentResolver().registerContentObserver(ACLiteContract.VehicleStatusTable.getURI(mAccountHelper.mAccount.name), true, mObserver);
		// Sync starts after the observer is registered, so rows it writes trigger marker updates.
		mAccountHelper.startSync();
	}
	
	@Override
	protected void onPause() {
    	super.onPause();
    	mAccountHelper.stopSync();
    	getContentResolver().unregisterContentObserver(mObserver);
	}
}
