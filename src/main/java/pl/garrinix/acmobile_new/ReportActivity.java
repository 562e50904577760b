/*
 * Shows a vehicle's trip report for a time range as a list grouped by day, with pinned day
 * headers. onCreate reads the vehicle id from the last path segment of the intent URI and the
 * "from"/"to" extras. It then either starts a loader that downloads the report or, after
 * recreation, reuses the result kept in a retained "work" fragment. onLoadFinished stores the
 * result in that fragment and then either fills the adapter and trip fragment through newData, or
 * shows an error toast and posts a message whose handler opens an error dialog whose OK button
 * finishes the activity. MySectionAdapter splits the records into day sections and serves both the
 * section indexer and the pinned header.
 */
package pl.garrinix.acmobile_new;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.fragments.TripReportFragment;
import pl.garrinix.acmobile_new.model.ReportRecord;
import pl.garrinix.acmobile_new.provider.ACLiteContract;
import pl.garrinix.acmobile_new.tasks.DownloadReportTask;
import pl.garrinix.acmobile_new.views.PinnedHeaderListView;

public class ReportActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<DownloadReportTask.TaskReturn> {
	
	/**
	 * Message code handled by the handler below; the message's arg1 carries the string resource id
	 * to show in the error dialog.
	 */
	protected static final int MSG_SHOW_DIALOG = 0;
	/**
	 * Intent data URI: its last path segment is the vehicle id, it yields the account name, and it
	 * is handed to the trip fragment.
	 */
	private Uri u;
	private int mVehId;
	private AccountsHelper mAcountHelper;
	private ProgressDialog dialog;
	
	private TripReportFragment tripFragment;
	
	/**
	 * Holds the downloaded result in its mData field and is found again by the "work" tag after
	 * recreation, so a finished download is reused instead of repeated.
	 */
	private DataFragment<DownloadReportTask.TaskReturn> mWorkFragment;

	/**
	 * End of the report range from the "to" extra, 0 when absent; sent to the loader as end_time.
	 */
	private long mTo;

	/**
	 * Start of the report range from the "from" extra, 0 when absent; sent to the loader as
	 * start_time.
	 */
	private long mFrom;
	
	/**
	 * Error dialogs are shown from a posted message, so the dialog fragment is shown after the
	 * loader callback has returned rather than from inside it.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == MSG_SHOW_DIALOG){
        		myShowErrorDialog(msg.arg1);
        	}
        }
	};

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, after onCreate has built mAdapter, which is registered here as the
		// list's scroll listener.
		setupListView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.report);
		
		Intent i = getIntent();
		u = i.getData();			
		
		
		// A last segment of "statuses" carries no vehicle id, so the screen closes. Any other
		// value must parse as an int, or parseInt throws NumberFormatException.
		String vid = u.getLastPathSegment();
		if (vid.equals("statuses")) {
			finish();
			return;
		} else
			mVehId = Integer.parseInt(vid);
		mFrom = i.getLongExtra("from", 0);
		mTo = i.getLongExtra("to", 0);	
		
		mAcountHelper = new AccountsHelper(this, ACLiteContract.VehicleStatusTable.getURIAccountName(u));
		
		
		FragmentManager fm = getSupportFragmentManager();
		mWorkFragment = (DataFragment<DownloadReportTask.TaskReturn>) fm.findFragmentByTag("work");
		
	    // First creation adds the headless work fragment; on recreation the existing one is found
	    // and its data is kept.
	    if (mWorkFragment == null) {
	    	mWorkFragment = new DataFragment<DownloadReportTask.TaskReturn>();
	        fm.beginTransaction().add(mWorkFragment, "work").commit();
	    } 

	    tripFragment = (TripReportFragment) getSupportFragmentManager().findFragmentById(R.id.trip_fragment_in_activity);
	    
		// tripFragment must be assigned before this line, because the adapter constructor calls
		// tripFragment.setTrip.
		mAdapter = new MySectionAdapter(this,  new ArrayList<ReportRecord>());
		tripFragment.setListAdapter(mAdapter);
	    tripFragment.getListView().setFastScrollEnabled(true);
		tripFragment.setUri(u);
			    
	    // With no result yet, a blocking progress dialog is shown and the download is started or
	    // reattached. Otherwise the kept result is shown at once.
	    if (mWorkFragment.mData == null){
	    	dialog = new ProgressDialog(this);
	    	dialog.setMessage(getString(R.string.history_downloading));
	    	dialog.setIndeterminate(true);
	    	// Not cancelable, so only onLoadFinished or onDestroy dismisses this dialog.
	    	dialog.setCancelable(false); // blokada backa user nie moze przewinac historii podczas ladowania
	    	dialog.show();
	    	getData();
	    }else{
	    	newData();
	    }
	    
		setupActionBar();
		
		// Read here and used only when the pinned header is drawn, which happens after onStart.
		mPinnedHeaderBackgroundColor = getResources().getColor(R.color.pinned_header_background);
        mPinnedHeaderTextColor = getResources().getColor(R.color.pinned_header_text);
		
	}
		
    private MySectionAdapter mAdapter;

	private int mPinnedHeaderBackgroundColor;

	private int mPinnedHeaderTextColor;

    /**
     * Connects the list to the adapter's pinned-header and scroll callbacks. The header view is
     * inflated without being attached to the list.
     */
    private void setupListView() {
    	PinnedHeaderListView  listView = (PinnedHeaderListView) findViewById(android.R.id.list);

        View pinnedHeader = LayoutInflater.from(this).inflate(R.layout.pinned_list_item_header, listView, false);
        listView.setPinnedHeaderView(pinnedHeader);
                
        listView.setFastScrollEnabled(false);
              
        listView.setOnScrollListener(mAdapter);

        listView.setDividerHeight(0);
    }
	
	@SuppressLint("NewApi")
	private void setupActionBar() {
	    // getActionBar exists only from Honeycomb on, so older devices get no title or Up button
	    // changes.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	ActionBar actionBar = getActionBar();
	    	actionBar.setDisplayShowTitleEnabled(true);
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	// Up returns to the vehicle list. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance
	    	// in the task and closes the activities above it.
	    	case android.R.id.home:
	            Intent intent = new Intent(this, ACLiteVehicleList.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Uses loader id 0, with the account name, time range and vehicle id as arguments. If a loader
	 * with this id survived recreation, initLoader returns it and its arguments are not replaced.
	 */
	void getData(){
		Bundle args = new Bundle();
		args.putString("aname", mAcountHelper.mAccount.name);
		args.putLong("start_time", mFrom);
		args.putLong("end_time", mTo);
		args.putInt("vehId", mVehId);
		
		Loader<DownloadReportTask.TaskReturn> loader = getSupportLoaderManager().initLoader(0, args, this);
		if (!getSupportLoaderManager().hasRunningLoaders())  // wznawiamy stary loader
			loader.forceLoad();
	}
	
	@Override
	public Loader<DownloadReportTask.TaskReturn> onCreateLoader(int id, Bundle args) {
		return new DownloadReportTask(this, args);
	}
	
    private void myShowErrorDialog(int errorStringResource) {
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(errorStringResource);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Error dialog whose message is a string resource id. The id travels in the arguments under
     * "num" so it is restored when the fragment is recreated. OK calls doPositiveClick on the
     * host, so the host must be a ReportActivity.
     */
    public static class MyAlertDialogFragment extends DialogFragment {
    	private int errMsg;

        static MyAlertDialogFragment newInstance(int num) {
        	MyAlertDialogFragment f = new MyAlertDialogFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);            
            errMsg = getArguments().getInt("num");
        }


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	((ReportActivity)getActivity()).doPositiveClick();
                        }
                    }
                ).setMessage(errMsg)
                .create();
        }
    }
    
	/**
	 * Closing any error dialog also closes the report screen.
	 */
	protected void doPositiveClick() {
		finish();
		
	}

	@Override
	public void onLoadFinished(Loader<DownloadReportTask.TaskReturn> loader, DownloadReportTask.TaskReturn data) {
		// The progress dialog is dismissed on success and on error alike. The result is stored
		// before the error check, so a recreated activity finds it in the work fragment and does
		// not download again.
		if (dialog != null)
			dialog.dismiss();
		
		mWorkFragment.mData = data;
		
		if (data.ex != null){
			int errorStringResource;
			// Each exception type maps to one string resource: AC2ServerError supplies its own
			// through errorDescription(), UnknownHostException gives network_error,
			// SocketTimeoutException gives network_timeout, and anything else gives UNKNOWN. The
			// same text shows first as a toast and then in the dialog.
			if (data.ex instanceof AC2ServerError){	
	        	errorStringResource = ((AC2ServerError)data.ex).errorDescription();
				Toast t = Toast.makeText(this, ((AC2ServerError)data.ex).errorDescription()
						, Toast.LENGTH_LONG);
				t.show();
			} else if (data.ex instanceof UnknownHostException){
				errorStringResource = R.string.network_error;
				Toast t = Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG);
				t.show();				
			} else if (data.ex instanceof SocketTimeoutException){
				errorStringResource = R.string.network_timeout;
				Toast t = Toast.makeText(this, R.string.network_timeout, Toast.LENGTH_LONG);
				t.show();								
			} else{
				errorStringResource = R.string.UNKNOWN;
				Toast t = Toast.makeText(this, R.string.UNKNOWN, Toast.LENGTH_LONG);
				t.show();												
			}
			
			// arg1 carries the resource id; arg2 is unused.
			handler.obtainMessage(MSG_SHOW_DIALOG, errorStringResource, 0).sendToTarget();
		}
		else{
			mWorkFragment.mData = data;
			newData();
		}
	}

	@Override
	public void onLoaderReset(Loader<DownloadReportTask.TaskReturn> arg0) {}

 	/**
 	 * Pushes the kept list into the adapter and the trip fragment, and sets the title from the
 	 * vehicle name. An empty list opens the no_data_found dialog, whose OK also closes the screen.
 	 */
 	void newData(){
 		mAdapter.setList(mWorkFragment.mData.list);

		tripFragment.setTrip(mWorkFragment.mData.list);
		setTitle(getString(R.string.trips_)+" "+mWorkFragment.mData.vehName);
		if (mWorkFragment.mData.list.size() == 0){
        	handler.obtainMessage(MSG_SHOW_DIALOG, R.string.no_data_found, 0).sendToTarget();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (dialog != null)
			dialog.dismiss();
		// Still null when onCreate closed the screen early.
		if (mAcountHelper != null)
			mAcountHelper.destroy(this);
		super.onDestroy();
	}
	
	/**
	 * Groups consecutive records that start on the same calendar day into sections. position2date
	 * maps a list position to its section index, and date2position maps a section index to its
	 * first list position.
	 */
	class MySectionAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {
		int[] position2date = null; 
		int[] date2position = null;
		
		private List<ReportRecord> mReportItems; 
		private Context mContext;
		private int section_num;
				
		List<String> mSections;
		
		public MySectionAdapter(Context context,
				List<ReportRecord> trip) {
			mContext = context;
			tripFragment.setTrip(trip);
			setList(trip);
		}
		
		public void setList(List<ReportRecord> trip){
			mReportItems = trip;
			GregorianCalendar gc = new GregorianCalendar();
			DateFormat dateFormat = SimpleDateFormat.getDateInstance();
			// Both arrays get one slot per record, since there can be no more sections than
			// records. Slots of date2position past section_num stay 0.
			position2date = new int[trip.size()];
			date2position = new int[trip.size()];
			
			mSections = new ArrayList<String>();
			GregorianCalendar prev_date = null;
			// Stays -1 until the first record, so the first day becomes section 0. It ends as the
			// last section index, or -1 for an empty list.
			section_num = -1;
			GregorianCalendar new_date;
			
			int elem_num = 0;
			for (ReportRecord r:trip){
				gc.setTime((new Date(r.tsStart)));
				// Drops the time of day, in the default time zone, so records of one day compare
				// equal. Example: records starting on days A, A, B give mSections [A, B],
				// position2date [0, 0, 1], date2position [0, 2, 0] and section_num 1. A day that
				// comes back after another day opens a new section.
				new_date = new GregorianCalendar(gc.get(GregorianCalendar.YEAR), gc.get(GregorianCalendar.MONTH), gc.get(GregorianCalendar.DAY_OF_MONTH));
				if (prev_date==null || !prev_date.equals(new_date)){	
					String title = dateFormat.format(new_date.getTime());
					mSections.add(title);
					section_num++;
					date2position[section_num] = elem_num;
					prev_date = new_date;
				}
				position2date[elem_num] = section_num;
				elem_num++;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getPositionForSection(int section) {
			// A section past the last one maps to slot date2position.length - 1, which is the last
			// record's position.
			return section>section_num?date2position.length-1:date2position[section];
		}

		@Override
		public int getSectionForPosition(int location) {
			// A position past the end maps to the last section.
			return location>position2date.length-1?section_num:position2date[location];
		}

		@Override
		public Object[] getSections() {
			return mSections.toArray();
		}

		@Override
		public int getCount() {
			return mReportItems.size();
		}

		@Override
		public Object getItem(int location) {
			return mReportItems.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DateFormat dateFormat = new SimpleDateFormat("HH:mm");
			View tv;
			
            
			// A row view passed back by the list is reused. Icon and description are set only for
			// STOP and DRIVE records.
			if (convertView == null) {
				tv = LayoutInflater.from(mContext).inflate(R.layout.pinned_list_item, parent, false);
			}else{
				tv = convertView;
			}
			
			ReportRecord d = mReportItems.get(position);
			
			ImageView im = (ImageView) tv.findViewById(R.id.trip_icon);
			TextView description = (TextView) tv.findViewById(R.id.description);
			
			if (d.type == ReportRecord.STOP){
				im.setImageResource(R.drawable.ic_trip_stop);
				description.setText(d.det);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					description.setEllipsize(null);
			}else if (d.type == ReportRecord.DRIVE){
				im.setImageResource(R.drawable.ic_trip_go);			
				// dis is divided by 1000 and labelled km, e.g. dis 12500 shows as 12.5km after the
				// speed text.
				description.setText(d.det+getString(R.string.km_h)+" "+d.dis/1000.0+"km");
			}
			
			((TextView) tv.findViewById(R.id.start_time)).setText(dateFormat.format(d.tsStart));

			((TextView) tv.findViewById(R.id.trip_duration)).setText(formatDuration(d.tsEnd - d.tsStart));
			
			// Header and divider visibility are set on every bind because rows are reused.
			bindSectionHeader(tv, position);
			return tv;
		}

        private void bindSectionHeader(View itemView, int position) {
            TextView headerView = (TextView) itemView.findViewById(R.id.header_text);
            View dividerView = itemView.findViewById(R.id.list_divider); 
            
            int section = getSectionForPosition(position);
            
            // The header shows only on a section's first row, e.g. rows 0 and 2 in the example
            // above.
            if (getPositionForSection(section) == position) {
                String title = (String)getSections()[section];
                headerView.setText(title);
                headerView.setVisibility(View.VISIBLE);
            } else {
                headerView.setVisibility(View.GONE);
            }
            
            // rysuj linie podkreslajacy tylko jezeli to nie jest ostatni element rekordu
            if (getSectionForPosition(position + 1) != section){
            	dividerView.setVisibility(View.GONE);
            }else{
            	dividerView.setVisibility(View.VISIBLE);
            }
        }
		
		/**
		 * Gives three forms. More than 5 days gives days only. 1 to 5 days gives days and hours,
		 * e.g. "3<unit> 4h". Otherwise it gives h:mm:ss, e.g. 3723000 ms gives "1:02:03".
		 */
		public String formatDuration(long dur){
			long days, hours, minutes, seconds;
			
			// Each unit is taken off by integer division and then subtracted. Example: 104400000
			// ms is 1 day and 5 h, shown as the day count and days unit followed by "5h". Minutes
			// and seconds are dropped whenever days > 0.
			days = dur / (1000 * 60 * 60 * 24);
			dur-= days * (1000 * 60 * 60 * 24);
			
			hours = dur / (1000 * 60 * 60);
			dur-= hours * (1000 * 60 * 60);

			minutes = dur / (1000 * 60);
			dur-= minutes * (1000 * 60);

			seconds = dur / 1000;
						
			if (days>5)
				return days + getString(R.string.days_unit);
			else if (days>0)
				return String.format("%d%s %dh", days, getString(R.string.days_unit), hours);
			else
				return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		
		@Override
		public int getPinnedHeaderState(int position) {
	        if (getCount() == 0 || position < 0) {
	            return 0; // gone
	        }
	        
            // Example with sections starting at 0 and 2: position 1 returns 2 because the next
            // header is about to reach it. Positions 0 and 2 return 1.
            int section = getSectionForPosition(position);
            // The last section has no next header to push the pinned one up.
            int nextSectionPosition = section < section_num ? getPositionForSection(section + 1) : -1;
            if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                return 2; // pushed up
            }

            return 1; // visible
		}

		@Override
		public void configurePinnedHeader(View header, int position, int alpha) {
            TextView headerTextView = (TextView) header;
            int section = getSectionForPosition(position);
            String title = (String)getSections()[section];
            headerTextView.setText(title);

            // At full alpha the resource colors are used as they are. Otherwise each color is
            // rebuilt with the given alpha and its own red, green and blue.
            if (alpha == 255) {
                header.setBackgroundColor(mPinnedHeaderBackgroundColor);
                headerTextView.setTextColor(mPinnedHeaderTextColor);
            } else {
                header.setBackgroundColor(Color.argb(alpha,
                        Color.red(mPinnedHeaderBackgroundColor),
                        Color.green(mPinnedHeaderBackgroundColor),
                        Color.blue(mPinnedHeaderBackgroundColor)));
                headerTextView.setTextColor(Color.argb(alpha,
                        Color.red(mPinnedHeaderTextColor),
                        Color.green(mPinnedHeaderTextColor),
                        Color.blue(mPinnedHeaderTextColor)));
            }
        }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
            // On every scroll step, the list reconfigures its pinned header for the first visible
            // row.
            if (view instanceof PinnedHeaderListView) {
                ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem); 
            }
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}		
	}
}
