/*
 * Shows one vehicle per swipeable page for the account and vehicle id named by the launching
 * intent's URI, whose last path segment is the vehicle id. The GET_STATS loader queries that
 * account's vehicle status table sorted by name, and onLoadFinished maps page positions to vehicle
 * ids both ways, hands the cursor to MyAdapter and opens the page of mVehId. onPageSelected keeps
 * mVehId on the shown vehicle, so the history and trip buttons act on it. Account sync runs only
 * between onResume and onPause.
 */
package pl.garrinix.acmobile_new;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;

import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.fragments.VehicleInfoFragment;
import pl.garrinix.acmobile_new.provider.ACLiteContract.VehicleStatusTable;

public class VehicleInfo extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

	/**
	 * Loader id handled by onCreateLoader and passed to initLoader and restartLoader.
	 */
	private static final int GET_STATS = 0;
	
	/**
	 * Both maps are rebuilt on each load and are null until the first load finishes.
	 */
	SparseIntArray mPositionToId;
	SparseIntArray mIdToPosition;
	
	private int mVehId;
	protected int mHistoryDay;
	protected int mHistoryMonth;
	protected int mHistoryYear;
    private ActionBar actionBar;
	
	private AccountsHelper mAccountHelper;
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		mPositionToId = new SparseIntArray();
		mIdToPosition = new SparseIntArray();
		int i = 0;
		int actual_position =0;
		// Rewinds first, since MyAdapter moves this same cursor when it builds pages.
		c.moveToPosition(-1);
		// column 8 is the vehicle "_id"
		while(c.moveToNext()){
			mPositionToId.put(i, c.getInt(8));
			mIdToPosition.put(c.getInt(8), i);
			// Example: rows sorted by name with ids 7, 3, 12 and mVehId 12 give page 2; an id not
			// in the rows leaves page 0.
			if( c.getInt(8) == mVehId){
				actual_position = i;
			}
			i++;
		}
		
		mAdapter.swapCursor(c);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(actual_position);
		
		mPager.invalidate();
		// set title
		setTitle(mAdapter.getPageTitle(actual_position));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// The loader is about to close the cursor, so the adapter must stop reading it.
		mAdapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;
		Uri mDataUrl;
		
		switch (id) {
			case GET_STATS:
			{
				mDataUrl = VehicleStatusTable.getURI(mAccountHelper.mAccount.name);
				// The order of this projection fixes the column indexes read in onLoadFinished and
				// MyAdapter.getItem, so a reorder breaks both; sorting by name fixes the page
				// order.
				cursorLoader = new CursorLoader(this, mDataUrl,
						new String[] { "lat", "lon", "name",
								"vehocity", "angle", "gps",
								"location", "ts", "_id",
								"type", "ignition", "tel_number",
								"login_method", "driver_name", "account"}, null, null, "name");
				break;
			}
		}
		return cursorLoader;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);
        
        Intent i = getIntent();
        Uri u = i.getData();
		// The intent needs a data URI whose last segment parses as an int, or this throws.
		mVehId = Integer.parseInt(u.getLastPathSegment());
		mAccountHelper= new AccountsHelper(this, VehicleStatusTable.getURIAccountName(u));
        
        mAdapter = new MyAdapter(getSupportFragmentManager());
        // Starts with no pages until the loader delivers a cursor.
        mAdapter.swapCursor(null);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(this);
        
        setupActionBar();
        
        // Comes last because onCreateLoader needs mAccountHelper and onLoadFinished needs mAdapter
        // and mPager.
        getSupportLoaderManager().initLoader(GET_STATS, null, this);
    }

    @SuppressLint("NewApi")
	private void setupActionBar() {
		// getActionBar exists only from Honeycomb, so actionBar stays null on older systems.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	actionBar = getActionBar();
        	
            // Show the Up button in the action bar.
        	actionBar.setDisplayShowTitleEnabled(true);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }

	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mAccountHelper.startSync();
    	mPager.invalidate();
    }
    
    @Override
    protected void onPause(){
    	mAccountHelper.stopSync();
    	super.onPause();
    }

	public void onButtonClickHistory(View v) {
		// Example: with mVehId 12 the URI is the account's status table URI ending in "/12".
		Uri uri = ContentUris.withAppendedId(VehicleStatusTable.getURI(mAccountHelper.mAccount.name), mVehId);
		
		Intent intent = new Intent(this, HistoryDateSelectActivity.class);
		intent.setData(uri);
		
		startActivity(intent);
	}

	public void onButtonClickTrip(View v) {
		Uri uri = ContentUris.withAppendedId(VehicleStatusTable.getURI(mAccountHelper.mAccount.name), mVehId);
		
		Intent intent = new Intent(this, ReportDateSelectActivity.class);
		intent.setData(uri);
		
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		mAccountHelper.destroy(this);
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent i)
	{
		Uri u = i.getData();
		mVehId = Integer.parseInt(u.getLastPathSegment());
		
		mAccountHelper.destroy(this);
		mAccountHelper = new AccountsHelper(this, VehicleStatusTable.getURIAccountName(u));
		// Uses the previous load's map; an id missing from it yields 0, the first page.
		int poz = mIdToPosition.get(mVehId);
		mPager.setCurrentItem(poz);
		// The pages may belong to another account, so they are loaded again for the intent's
		// account; setCurrentItem may have moved mVehId to the old page, so it is read again for
		// onLoadFinished.
		mVehId = Integer.parseInt(u.getLastPathSegment());
		getSupportLoaderManager().restartLoader(GET_STATS, null, this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret_val = false;
        switch (item.getItemId())
        { 
        	case android.R.id.home:
			Intent intent = new Intent(this, ACLiteVehicleList.class);
			// Clears any activities above an existing vehicle list instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ret_val = true;
		    break;
        	default:
        		ret_val = super.onOptionsItemSelected(item);
        };	
		return ret_val;
	}
	
	
	/**
	 * Builds pages from rows of the shared cursor; getCount is 0 without a cursor, so no page is
	 * requested then.
	 */
	public static class MyAdapter extends FragmentStatePagerAdapter {
		private Cursor cursor = null;
		
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		@Override
		public VehicleInfoFragment getItem(int i) {
			VehicleInfoFragment frag;
			
			if(cursor == null) {
				frag = null;
			} else {
				cursor.moveToPosition(i);
				
				frag = new VehicleInfoFragment();
				Bundle args = new Bundle();
				// Argument keys differ from column names: speed comes from column 3, gpsState from
				// 5, locationDescription from 6 and dstatusDate from 7.
				args.putDouble("lat", cursor.getDouble(0));
				args.putDouble("lon", cursor.getDouble(1));
				args.putString("name", cursor.getString(2));
				args.putString("locationDescription", cursor.getString(6));
				args.putInt("speed", cursor.getInt(3));
				args.putInt("angle", cursor.getInt(4));
				args.putInt("gpsState", cursor.getInt(5));
				args.putLong("dstatusDate", cursor.getLong(7));
				args.putInt("type", cursor.getInt(9));
				args.putInt("ignition", cursor.getInt(10));
				args.putString("tel_number", cursor.getString(11));
				args.putInt("login_method", cursor.getInt(12));
				args.putString("driver_name", cursor.getString(13));
				args.putInt("vehId", cursor.getInt(8));
				args.putString("accountName", cursor.getString(14));
				frag.setArguments(args);
			}
			
			return frag;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;
			
			// No title without a row there, as when the account has no vehicles yet.
			if(cursor == null || !cursor.moveToPosition(position)) {
				title = null;
			} else {
				title = cursor.getString(2);
			}
			
			return title;
		}
		
		public void swapCursor(Cursor c) {
			// Does not close the old cursor, which the loader owns; notifyDataSetChanged makes the
			// pager read the count again.
			cursor = c;
			notifyDataSetChanged();
		}
		
		public Cursor getCursor() {
			return cursor;
		}
	}
	
	/**
	 * Both are created in onCreate before the loader starts.
	 */
	private MyAdapter mAdapter;
	private ViewPager mPager;

	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// mVehId follows the shown page, so buttons and onNewIntent see the current vehicle.
		mVehId = mPositionToId.get(position);
		setTitle(mAdapter.getPageTitle(position));
	}
}
