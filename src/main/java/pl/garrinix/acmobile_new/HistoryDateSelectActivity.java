/*
 * Lets the user choose a start and end time for a vehicle's history and opens HistoryActivity with
 * them. The intent URI identifies the vehicle. A cursor loader queries that URI for the name
 * column to put in the title. The date picker fragment calls back onDateSelected, which forwards
 * the same URI with from and to extras.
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

import pl.garrinix.acmobile_new.fragments.DateStartEndPickerFragment;

public class HistoryDateSelectActivity extends FragmentActivity implements
		DateStartEndPickerFragment.StartEndDateLisnener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private DateStartEndPickerFragment mDateSelectFragment;
	private Uri u;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_date_select);
		Intent i = getIntent();
		// Kept for both the title query and the intent sent to HistoryActivity.
		u = i.getData();

		setupActionBar();

		mDateSelectFragment = (DateStartEndPickerFragment) this
				.getSupportFragmentManager().findFragmentById(
						R.id.date_select_fragment);

		mDateSelectFragment.setOnDateSelectedListener(this);
		
		// Loader 0 takes no arguments; onCreateLoader builds the query from u.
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
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent intent = new Intent(this, ACLiteVehicleList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSelected(long start, long end) {

		// The extra keys "from" and "to" must match what HistoryActivity reads with getLongExtra.
		Intent intent = new Intent(this, HistoryActivity.class);
		intent.setData(u);
		intent.putExtra("from", start);
		intent.putExtra("to", end);
		startActivity(intent);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only the name column, sorted by name; the title uses the first row.
		String[] proj = { "name" };
		String where = null;
		String[] where_args = null;
		return new CursorLoader(this, u, proj, where, where_args,
				"name");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cur) {
		// A null or empty cursor leaves the current title unchanged.
		if (cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			setTitle(getString(R.string.history_)
					+ cur.getString(0));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// When the cursor is released, the title falls back to the screen's default label.
		setTitle(R.string.hist_date_select_activiti_label);
		
	}
}
