/*
 * Lets the user choose a start and end time for a vehicle's trip report, then opens ReportActivity
 * with the same data URI and the chosen times as "from"/"to" extras. A cursor loader on that URI
 * reads the name column for the title.
 */
package pl.garrinix.acmobile_new;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import java.util.Date;
import java.util.GregorianCalendar;

import pl.garrinix.acmobile_new.fragments.DateStartEndPickerFragment;

public class ReportDateSelectActivity extends FragmentActivity implements DateStartEndPickerFragment.StartEndDateLisnener, LoaderManager.LoaderCallbacks<Cursor>{
	
	private Uri u;
	
	private DateStartEndPickerFragment mDateSelectFragment;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_date_select);
		
		Intent i = getIntent();
		u = i.getData();		
		
		setupActionBar();
		
		mDateSelectFragment = (DateStartEndPickerFragment) getSupportFragmentManager().findFragmentById(R.id.date_select_fragment);
		mDateSelectFragment.setOnDateSelectedListener(this);
	
		// Default range: end is today with hour, minute and second cleared, and start is one
		// calendar day earlier, e.g. today at 00:00:00 and yesterday at 00:00:00.
		if (!mDateSelectFragment.isInitialized()){	// jeden raz ustawiamy domyslne recordy; potem bedzie na to juz za pozno i wartosci z odtworzonego stanu
			GregorianCalendar gc = new GregorianCalendar(); 	// pobierz datę dzisiejszą
			gc.setTime(new Date()); 
			gc.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gc.set(GregorianCalendar.MINUTE, 0);
			gc.set(GregorianCalendar.SECOND, 0);
			mDateSelectFragment.setEndTime(gc.getTimeInMillis());
			gc.add(GregorianCalendar.DATE, -1);
			mDateSelectFragment.setStartTime(gc.getTimeInMillis());
		}
		
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@SuppressLint("NewApi")
	private void setupActionBar() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            Intent intent = new Intent(this, ACLiteVehicleList.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onDateSelected(long s, long e) {
        // ReportActivity reads these extras back as longs, with 0 as the default, and takes the
        // vehicle id from this URI's last segment.
        Intent intent1 = new Intent(this, ReportActivity.class);
        intent1.setData(u);
        intent1.putExtra("from", s);
        intent1.putExtra("to", e);
        startActivity(intent1);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		String where;
		String[] proj;
		String[] where_args;
		where = null;	
		where_args = null;
		proj = new String[] {"name"};
		// No selection, only the name column, sorted by name; only the first row is used.
		return new CursorLoader(this, u, proj, where, where_args, "name");
	}


	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cur) {
		// The title takes the first row's name. A null or empty cursor leaves the title unchanged.
		if (cur != null && cur.getCount()>0){
			cur.moveToFirst();
			setTitle(getString(R.string.trips_)+cur.getString(0));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// When the cursor is released, the title falls back to the screen's own label.
		setTitle(R.string.hist_date_select_activiti_label);
	}

}
