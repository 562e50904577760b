/*
 * Shows the selected account's vehicles in a list that can be filtered by name, and keeps map
 * markers in step with the same vehicle status data when the layout has a map pane. A CursorLoader
 * feeds the list adapter, and restarting that loader after an account or filter change runs the
 * query again. A ContentObserver is registered in onResume through setObserver and dropped in
 * onPause; its callbacks run refreshMarkers or refreshMarker. These compare provider rows against
 * the mVehicles cache, so only new, changed or deleted vehicles reach the map. Account changes
 * from AccountsHelper restart the loader, refresh the markers, register the observer again and
 * save the account name to preferences.
 */
package pl.garrinix.acmobile_new;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;

import java.util.ArrayList;
import java.util.HashSet;

import pl.garrinix.acmobile_new.abstractmap.ACMobileIMapFragment;
import pl.garrinix.acmobile_new.abstractmap.ACMobileIMapFragment.haveAccount;
import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.fragments.VehicleListFragment;
import pl.garrinix.acmobile_new.fragments.VehicleListFragment.AccountSelectedListener;
import pl.garrinix.acmobile_new.fragments.VehicleListFragment.VehicleSelectedListener;
import pl.garrinix.acmobile_new.model.VehicleStatuses;
import pl.garrinix.acmobile_new.provider.ACLiteContract.VehicleStatusTable;

/**
 * Acts as the listener for several parts: AccountsHelper reports account changes, the list
 * fragment reports account and vehicle picks, the loader delivers list cursors, and haveAccount's
 * getAccount returns the current account name.
 */
public class ACLiteVehicleList extends FragmentActivity implements AccountsHelper.AcountChangedListener, AccountSelectedListener, VehicleSelectedListener, LoaderManager.LoaderCallbacks<Cursor>, haveAccount
{
	private VehicleListFragment fragment;

	/**
	 * Preference key under which OnAccountChanged saves the chosen account name; onCreate reads it
	 * back to seed AccountsHelper.
	 */
	private static final String LAST_ACCOUNT = "last_account";
	private SharedPreferences.Editor editor;

	private AccountsHelper mAccountsHelper;
	/**
	 * Current name filter; null or empty means no filter. It survives recreation through
	 * onSaveInstanceState and is read by onCreateLoader.
	 */
	protected String mCurFilter;
	protected long m_selectedid;
	/**
	 * Last vehicle state sent to the map, keyed by vehicle id. The refresh methods use it to skip
	 * unchanged vehicles and to find vehicles that disappeared.
	 */
	private SparseArray<VehicleStatuses> mVehicles;
	/**
	 * Null when the layout has no map pane; map actions then fall back to starting ACLiteMap.
	 */
	private ACMobileIMapFragment mapFragment;
	
	private ContentObserver mObserver;

	/**
	 * The position of each column here fixes the indexes below; NAME_COL through IGNITION_COL must
	 * match this order.
	 */
	private static final String[] PROJECTION = { "_id", "name", "location", "vehocity", "type", "ignition" };

	final int NAME_COL = 1;
	final int LOCATION_COL = 2;
	final int VELOCOTY_COL = 3;
	final int TYPE_COL = 4;
	final int IGNITION_COL = 5;

	private static final int MENU_FILTER = 0;
	static final int MENU_ZOOM_ALL = 2;
	public static final int MENU_HYBRID = 1;
	public static final int MENU_SHOW_LABELS = 3;
	public static final int MENU_HELP = 4;
	

	/**
	 * Request code for VehicleInfo, checked in onActivityResult.
	 */
	private static final int VEH_INFO_ACTIVITI = 0;

	@Override
	protected void onDestroy() {
		if(mAccountsHelper != null) mAccountsHelper.destroy(this);
		// The observer may already be null here because onPause clears it.
		if (mObserver != null)
		{
			getContentResolver().unregisterContentObserver(mObserver);
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_layout);

		SharedPreferences sp = getSharedPreferences(ACLiteConst.PREFS_FILE_KEY, MODE_PRIVATE);

		// Empty string when no account has been saved yet.
		String lastAccount = sp.getString(LAST_ACCOUNT, "");
		editor = sp.edit();

		mVehicles = new SparseArray<VehicleStatuses>();

		mAccountsHelper = new AccountsHelper(this, lastAccount);
		
		fragment = (VehicleListFragment)getSupportFragmentManager().findFragmentById(R.id.list_fragment_in_list_activity);
		mapFragment = (ACMobileIMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment_in_list_activity);

		fragment.setOnAccountSelectedListener(this);
		fragment.setOnVehicleSelectedListener(this);

		if(savedInstanceState != null)
			mCurFilter = savedInstanceState.getString("mCurFilter");

		// The "vehocity" and "type" columns go to two ImageViews (icon background and foreground)
		// and are handled by the ViewBinder below. The cursor stays null until onLoadFinished
		// swaps one in.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.veh_list_item, null, new String[]{"name", "location", "vehocity", "type"}, new int[]{R.id.veh_list_item_name, R.id.veh_list_item_location, R.id.veh_list_item_icon_bg, R.id.veh_list_item_icon_fg}, 0);

		adapter.setViewBinder(new ViewBinder()
		{

			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				boolean processed = true;
				// columnIndex is a cursor index, so VELOCOTY_COL (3) matches "vehocity" at
				// position 3 of PROJECTION.
				if(columnIndex == VELOCOTY_COL)
				{
					int speed = cursor.getInt(VELOCOTY_COL);					
					// Any ignition value other than 1 counts as off for the list icon.
					boolean ignitionState = cursor.getInt(IGNITION_COL) == 1 ? true : false;
					((ImageView) view).setImageResource(VehicleStatuses.calcListIconBGResource(speed, ignitionState));
				}
				else if(columnIndex == TYPE_COL)
				{
					int vehicleType = cursor.getInt(TYPE_COL);
					
					((ImageView) view).setImageResource(VehicleStatuses.getMapIcon(vehicleType));
				}				
				else
					processed = false;

				// Returning false lets SimpleCursorAdapter bind the name and location text itself.
				return processed;			
			}
		});

		
		fragment.setListAdapter(adapter);
		
		mAccountsHelper.setAccountListener(this);

		setupActionBar();

		// Id 0 is the only loader. restartLoader reuses it, so each new query replaces the
		// previous cursor.
		getSupportLoaderManager().initLoader(0, null, this);

	}

	/**
	 * Does nothing without a map pane or an account. An existing observer is unregistered first,
	 * so after an account switch it no longer listens to the old account's URI. The registration
	 * includes descendants (true), so both whole-table and per-vehicle notifications arrive.
	 */
	private void setObserver() {
		if(mapFragment!=null && mAccountsHelper.mAccount != null){
			if (mObserver == null )
			{				
				mObserver = new ContentObserver(new Handler())
				{
					@Override
					public void onChange(boolean selfChange)
					{
						// This older callback form carries no URI, so a full refresh is the only
						// option.
						refreshMarkers();
					}

					@Override
					public void onChange(boolean selfChange, Uri uri)
					{

						// A URI ending in "statuses" means the whole table changed and triggers a
						// full comparison; any other URI is treated as a single vehicle row.
						if (uri.getLastPathSegment().equals("statuses"))
							refreshMarkers();
						else
							refreshMarker(uri);
					}
				};
			} else {
				getContentResolver().unregisterContentObserver(mObserver);
			}
			getContentResolver().registerContentObserver(VehicleStatusTable.getURI(mAccountsHelper.mAccount.name), true, mObserver);
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("mCurFilter", mCurFilter);
	}

	@SuppressLint("NewApi")
	private void setupActionBar() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayShowTitleEnabled(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if(mapFragment != null){
			// On first display the map has no markers, so it fills them and zooms to fit all
			// vehicles. Later resumes only refresh, to pick up changes made while paused.
			if(!mapFragment.haveMarkers()){
				refreshMarkers();
				mapFragment.zoomToAll();
			} else {
				refreshMarkers();
			}
			setObserver();
		} 

		if (mAccountsHelper != null){
			// Paired with stopSync in onPause, so syncing runs only while the activity is in the
			// foreground.
			mAccountsHelper.startSync();
		}
	}

	@Override
	protected void onPause()
	{
		if (mAccountsHelper != null)
			mAccountsHelper.stopSync();

		if(mObserver != null)
			getContentResolver().unregisterContentObserver(mObserver);
		// Clearing the field makes setObserver build a fresh observer on the next onResume.
		mObserver = null;

		super.onPause();
	}



	void restartLoader()
	{
		getSupportLoaderManager().restartLoader(0, null, this);
	}


	public void OnAccountChanged(Account account)
	{
		// The loader restart requeries the list for the new account. With a null account,
		// refreshMarkers clears every marker.
		restartLoader();
		if(mapFragment != null)
			refreshMarkers();
		if(account != null && mapFragment != null){
			mapFragment.zoomToAll();
			setObserver();
		}

		if(account != null)
		{
			fragment.spinerSetAccount(account.name);

			editor.putString(LAST_ACCOUNT, account.name);
			// commit writes to preferences synchronously before returning.
			editor.commit();         
		}
	}

	public void onAccountSelected(String accountName)
	{
		this.mAccountsHelper.changeAccount(accountName);		
	}
	
	@Override
	public void onCreateAccountClick()
	{
	    mAccountsHelper.addAcountDialog(this);
	}


	public void OnAccountListChanged(ArrayList<Account> mAccounts)
	{
		// Replacing the spinner's account list can lose its selection, so the current account is
		// selected again afterwards.
		fragment.updateAccounts(mAccounts);
		
		if(mAccountsHelper.mAccount != null)
			fragment.spinerSetAccount(mAccountsHelper.mAccount.name);		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_ZOOM_ALL:			
			zoomAll();
			break;
		case MENU_HELP:
			Intent help_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.veh_list_help)));
			startActivity(help_intent);
			break;
		default:
			// Any other item, including the filter item, is passed to the default handling.
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	private void zoomAll()
	{
		if (mapFragment != null)
		{
			mapFragment.zoomToAll();
		}		
		else if (mAccountsHelper.mAccount != null)
		{
			// With no account selected there is nothing to show.
			Uri uri = VehicleStatusTable.getURI(mAccountsHelper.mAccount.name);

			// Without a map pane, the map activity receives the account's whole status URI.
			Intent intent = new Intent(this, ACLiteMap.class);
			intent.setData(uri);
			startActivity(intent);
		}
	}


	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem m;

		// Help is placed in group 1 with order 999, so it sorts after the other items.
		m = menu.add(1, MENU_HELP, 999, R.string.help);

		m = menu.add(0, MENU_ZOOM_ALL, 0, R.string.show_all);
		
		// The search filter is added only from ICE_CREAM_SANDWICH on; older devices get only Help
		// and Show all.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			m.setShowAsActionFlags(0);

			m = menu.add(0, MENU_FILTER, 0, R.string.menu_filter);
			m.setIcon(android.R.drawable.ic_menu_search);
			m.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			SearchView sv = new SearchView(this);

			m.setActionView(sv);

			// After recreation with a saved filter, the search view opens again and shows that
			// text.
			if (!TextUtils.isEmpty(mCurFilter))
			{
				m.expandActionView();
				sv.setQuery(mCurFilter, false);
			}

			m.setOnActionExpandListener(new OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					// Collapsing or closing sets the filter to "", which onCreateLoader treats as
					// no filter.
					mCurFilter = "";				
					restartLoader();
					return true;
				}
			});

			sv.setOnCloseListener(new OnCloseListener()
			{
				public boolean onClose()
				{
					mCurFilter = "";
					restartLoader();
					return true;
				}
			});

			sv.setOnQueryTextListener(new OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextChange(String newText)
				{
					// Called when the action bar search text has changed. Update
					// the search filter, and restart the loader to do a new query
					// with this filter.
					String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
					// Don't do anything if the filter hasn't actually changed.
					// Prevents restarting the loader when restoring state.
					if ((mCurFilter == null && newFilter != null) || (mCurFilter != null && mCurFilter.equals(newFilter) == false))
					{
						mCurFilter = newFilter;
						getSupportLoaderManager().restartLoader(0, null, ACLiteVehicleList.this);
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query)
				{
					return true;// Don't care about this.
				}
			});
		}

		return true;
	}

	
	/*
	 * Vehicle list listeners
	 * 
	 */
	
	@Override
	public void showOnMap(int vehId)
	{
		if (mapFragment != null)
		{
			mapFragment.centerOnVehicle(vehId);
			mapFragment.showWindow(vehId);
		}
		else
		{
			// Appends the vehicle id to the account URI, e.g. id 12 gives a URI ending in "/12".
			// The receiving activity reads the vehicle from that URI.
			Uri uri = ContentUris.withAppendedId(VehicleStatusTable.getURI(mAccountsHelper.mAccount.name), vehId);

			Intent intent = new Intent(this, ACLiteMap.class);
			intent.setData(uri);
			startActivity(intent);
		}
	}
	
	@Override
	public void showTripReport(int vehId)
	{
		Uri uri = ContentUris.withAppendedId(VehicleStatusTable.getURI(mAccountsHelper.mAccount.name), vehId);

		Intent intent = new Intent(this, ReportDateSelectActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}
	
	@Override
	public void showVehHistory(int vehId)
	{
		Uri uri = ContentUris.withAppendedId(VehicleStatusTable.getURI(mAccountsHelper.mAccount.name), vehId);

		Intent intent = new Intent(this, HistoryDateSelectActivity.class);
		intent.setData(uri);
		startActivity(intent);
	}
	
	@Override
	public void showVehDetails(int vehId)
	{
		// Remembers which vehicle's details were opened.
		m_selectedid = vehId;

		Uri uri = ContentUris.withAppendedId(VehicleStatusTable.getURI(mAccountsHelper.mAccount.name), m_selectedid);

		Intent intent = new Intent(this, VehicleInfo.class);
		intent.setData(uri);
		startActivityForResult(intent, VEH_INFO_ACTIVITI);
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// VehicleInfo returns a vehicle URI whose last segment is the id, e.g. ".../12" gives 12.
		// The map pane then opens that vehicle's info window and centres on it; without a map pane
		// the result is ignored.
		if(requestCode == VEH_INFO_ACTIVITI && resultCode == RESULT_OK){
			Uri uri = data.getData();
			String vid = uri.getLastPathSegment();
			if(mapFragment != null) {
				mapFragment.showWindow(Integer.parseInt(vid));
				mapFragment.centerOnVehicle(Integer.parseInt(vid));
			}
		}
	}


	/**
	 * Queries one vehicle's URI. One row updates the cache and marker when the vehicle is new or
	 * changed. Zero rows means the vehicle is gone, so its id is parsed from the URI and the
	 * vehicle is removed from the cache and the map. More than one row throws InternalError.
	 */
	private void refreshMarker(Uri vehicle){
		if ( mAccountsHelper.mAccount != null) {
			Cursor c = getContentResolver().query(vehicle, new String[] {
					"_id", 
					"lat", "lon",
					"name", "vehocity",
					"angle", "gps",
					"location", "type",
					"ignition"
			}, null, null, null);

			if(c.getCount() == 1){
				
				while (c.moveToNext()) { 
				 Boolean acc;
				 // Ignition 1 maps to true, 0 to false, and any other value to null.
				 if(c.getInt(9) == 1)
					 acc = true;
				 else if (c.getInt(9) == 0)
					 acc = false;
				 else
					 acc = null;
					
				 // Arguments come by index from the projection above: id 0, name 3, then column 2
				 // before column 1, velocity 4 as short, type 8, ignition, angle 5. Columns 6 and
				 // 7 are queried but not passed.
				 VehicleStatuses newVeh = new VehicleStatuses(c.getInt(0), c.getString(3), c.getDouble(2), 
						 c.getDouble(1), c.getShort(4), c.getInt(8) ,acc ,(short)c.getInt(5));
				 
				 // equals decides whether the marker needs redrawing; an unchanged vehicle causes
				 // no map call.
				 VehicleStatuses oldVeh = mVehicles.get(newVeh.id);

				 if (oldVeh == null)
				 {
					 mVehicles.put(newVeh.id, newVeh);
					 mapFragment.refreshMarker(newVeh);
				 } 
				 else if (!oldVeh.equals(newVeh))
				 {
					 mVehicles.put(newVeh.id, newVeh);
					 mapFragment.refreshMarker(newVeh);
				 }
				}
			}else if(c.getCount() == 0){
				String vid = vehicle.getLastPathSegment();
				int id = Integer.parseInt(vid);
				mVehicles.remove(id);
				mapFragment.removeMarker(id);
			}else{
				throw new InternalError();
			}
			c.close();

		}
	}

	
	/**
	 * Compares the full table against the cache. For example, cached ids 1, 2, 3 and returned ids
	 * 2, 3, 4: vehicle 4 is added, 2 and 3 are redrawn only if they changed, and 1 is removed.
	 */
	protected void refreshMarkers(){
		if ( mAccountsHelper.mAccount != null) {
			Cursor c = getContentResolver().query(
					VehicleStatusTable.getURI(mAccountsHelper.mAccount.name),
					new String[] {
							"_id", 
							"lat", "lon",
							"name", "vehocity",
							"angle", "gps",
							"location", "type",
							"ignition"
					}, null, null, null);
	
			HashSet<Integer> newVehicles = new HashSet<Integer>();
			while (c.moveToNext()) {
				 Boolean acc;
				 if(c.getInt(9) == 1)
					 acc = true;
				 else if (c.getInt(9) == 0)
					 acc = false;
				 else
					 acc = null;
					 
				VehicleStatuses newVeh = new VehicleStatuses(c.getInt(0), c.getString(3), c.getDouble(2), 
								 c.getDouble(1), c.getShort(4), c.getInt(8) ,acc ,(short)c.getInt(5));
			 
				VehicleStatuses oldVeh = mVehicles.get(newVeh.id);
	
				 if (oldVeh == null) {
					mVehicles.put(newVeh.id, newVeh);
					mapFragment.refreshMarker(newVeh);
				 } else if (!oldVeh.equals(newVeh)){
					 mVehicles.put(newVeh.id, newVeh);
					 mapFragment.refreshMarker(newVeh);
				 }
	
				 // Every returned id is recorded, changed or not, so that the removal pass spares
				 // it.
				 newVehicles.add(newVeh.id);
			}
			c.close();
	
			// Ids are gathered first and removed afterwards, because removing from the SparseArray
			// while walking it with keyAt would shift the indexes.
			ArrayList<Integer> removeIds = new ArrayList<Integer>(); 
			for(int i = 0; i < mVehicles.size(); i++){
				int vehId = mVehicles.keyAt(i);
				if(! newVehicles.contains(vehId)){
					removeIds.add(vehId);
				}
			}
	
			for( Integer vehId : removeIds){
				mVehicles.remove(vehId); 
				mapFragment.removeMarker(vehId);
			}
		}else{
			// With no account, every cached vehicle and its marker are removed.
			ArrayList<Integer> removeIds = new ArrayList<Integer>(); 
			for(int i = 0; i < mVehicles.size(); i++){
				int vehId = mVehicles.keyAt(i);
				removeIds.add(vehId);
			}
	
			for( Integer vehId : removeIds){
				mVehicles.remove(vehId); 
				mapFragment.removeMarker(vehId);
			}
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Only one loader is used, so the ID is ignored.
		// Filter by vehicle name when a search filter is set.
		String where = null;
		String[] wherelist = null;

		if(!TextUtils.isEmpty(mCurFilter))
		{
			where = "name" + " LIKE ? ";
			// For example, the filter "van" gives name LIKE '%van%'; the results are ordered by
			// name.
			wherelist = new String[]{"%" + mCurFilter.toString() + "%"};
		}

		// Fallback account name used when none is selected, so the loader still has a URI to
		// query.
		String accName = mAccountsHelper.mAccount != null && mAccountsHelper.mAccount.name != null ? mAccountsHelper.mAccount.name : "none@none";

		return new CursorLoader(this, VehicleStatusTable.getURI(accName), PROJECTION, where, wherelist, "name");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Swap the new cursor in.  (The framework will take care of closing the
		// old cursor once we return.)
		((SimpleCursorAdapter) fragment.getListAdapter()).swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed.  We need to make sure we are no
		// longer using it.
		((SimpleCursorAdapter) fragment.getListAdapter()).swapCursor(null);
	}

	@Override
	public String getAccount()
	{
		return mAccountsHelper.mAccount.name;
	}

}
