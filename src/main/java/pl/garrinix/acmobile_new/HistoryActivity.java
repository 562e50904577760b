/*
 * Replays a vehicle's recorded route on a map. onCreate reads the vehicle id from the intent URI
 * and the time range from its extras, then starts a DownloadHistoryTask loader behind a progress
 * dialog. onLoadFinished either reports the error and shows a dialog whose OK closes the screen,
 * or calls newData to draw the route, a vehicle marker and a seek bar measured in seconds. A
 * CountDownTimer steps the marker one record per second through moveMarker. The retained
 * DataFragment keeps the downloaded data, the paused state and the current timestamp, so a
 * recreated activity resumes at the same point.
 */
package pl.garrinix.acmobile_new;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.garrinix.acmobile_new.abstractmap.ACMobileIMapFragment;
import pl.garrinix.acmobile_new.abstractmap.IMap;
import pl.garrinix.acmobile_new.abstractmap.IMapFactory;
import pl.garrinix.acmobile_new.abstractmap.IMarker;
import pl.garrinix.acmobile_new.abstractmap.IPolyline;
import pl.garrinix.acmobile_new.abstractmap.LatLng;
import pl.garrinix.acmobile_new.abstractmap.LatLngBounds;
import pl.garrinix.acmobile_new.abstractmap.MarkerOptions;
import pl.garrinix.acmobile_new.abstractmap.Util;
import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.model.HistoryRecord;
import pl.garrinix.acmobile_new.model.VehicleStatuses;
import pl.garrinix.acmobile_new.provider.ACLiteContract;
import pl.garrinix.acmobile_new.tasks.DownloadHistoryTask;
import pl.garrinix.acmobile_new.tasks.DownloadHistoryTask.TaskReturn;

public class HistoryActivity extends FragmentActivity implements
		SeekBar.OnSeekBarChangeListener, LoaderManager.LoaderCallbacks<TaskReturn> {

	/**
	 * Retained, headless fragment under the tag "work"; it outlives recreation and holds the
	 * download result, whether playback is paused, and the timestamp last shown.
	 */
	private DataFragment<TaskReturn> mWorkFragment;

	private IMap mMap;
	protected IMapFactory mapFactory;
	private AccountsHelper mAcountHelper;
	private ProgressDialog dialog;
	private TextView histTime;
	private ImageButton playpausebutton;
	private SharedPreferences sharedPref;

	public String mAuthtoken;
	IMarker marker;
	private SeekBar seekBar;
	private long mFrom;
	private long mTo;
	private int mVehId;
	/**
	 * Millisecond timestamps of the first and last record, set in newData; their difference
	 * divided by 1000 is the seek bar range.
	 */
	private long firstTs;
	public long lastTs;
	/**
	 * Indices into the record list: where playback started, how many records there are, and the
	 * one moveMarker shows next.
	 */
	private int startRecord;
	private int numOfRecords;
	private int actualRecord;
	private IPolyline poly;
	private CountDownTimer timer;
	
	
	/**
	 * Shows the error dialog from a posted message, so the DialogFragment transaction runs after
	 * onLoadFinished has returned rather than inside it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_SHOW_DIALOG)
				myShowErrorDialog(msg.arg1);

		}
	};
	protected static final int MSG_SHOW_DIALOG = 0;

	@SuppressLint("NewApi")
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Stops the timer and records the paused state; the marker stays on the last record shown.
	 */
	private void pause(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		mWorkFragment.isAnimationPaused=true;
	}
	
	private void resume(){
		// Turns the stored timestamp back into a fraction of the range; with firstTs 0, lastTs
		// 600000 and curTs 150000 it gives 0.25.
		float poz = (float) (mWorkFragment.curTs - firstTs) / (lastTs - firstTs);
		startAnimation(poz);
		mWorkFragment.isAnimationPaused=false;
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

	/**
	 * Restarts playback at fraction poz (0 to 1) of the time range. The target time is firstTs
	 * plus that share of the span. The start index is the first record whose ts is at or after the
	 * target, or the list size if none is. Lists shorter than two records are not animated.
	 */
	private void startAnimation(float poz) {
		if (mWorkFragment.mData == null
				|| mWorkFragment.mData.list.size() < 2)
			return;
		// Cancels any running timer so only one timer drives the marker.
		pause();
		numOfRecords=mWorkFragment.mData.list.size();
		long startTime = firstTs + (long) ((lastTs - firstTs) * poz);
		startRecord = 0;
		for (HistoryRecord r : mWorkFragment.mData.list) {
			if (r.ts >= startTime) break;
			++startRecord;
		}

		actualRecord = startRecord;
		moveMarker();
		
		// One record per one-second tick, regardless of the real gaps between timestamps; starting
		// at index 3 of 10 records, the timer lasts 7000 ms.
		timer = new CountDownTimer((numOfRecords-startRecord)*1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				moveMarker();
				++actualRecord;
			}

			@Override
			public void onFinish() {
				// Rewinds: startAnimation(0) puts the marker on the first record, then pause
				// cancels the fresh timer, and curTs is reset so the next play starts at the
				// beginning.
				startAnimation(0);
				playpausebutton.setImageResource(android.R.drawable.ic_media_rew);
				pause();
				mWorkFragment.curTs=firstTs;
			}
		};
		timer.start();
		mWorkFragment.isAnimationPaused=false;
	}

	public void onButtonClickPlay(View v) {
		// Toggles on the retained paused flag; the icon shows the action the next press will take.
		if (mWorkFragment.isAnimationPaused) {
			playpausebutton.setImageResource(android.R.drawable.ic_media_pause);
			resume();
		} else {
			playpausebutton.setImageResource(android.R.drawable.ic_media_play);
			pause();
		}

	}

	/**
	 * Starts or reconnects to loader 0 with the account name, time range and vehicle id. After
	 * recreation initLoader returns the existing loader. forceLoad is skipped while any loader is
	 * still running, so a download already in progress is not restarted.
	 */
	void getData() {

		Bundle args = new Bundle();
		args.putString("aname", mAcountHelper.mAccount.name);
		args.putLong("start_time", mFrom);
		args.putLong("end_time", mTo);
		args.putInt("vehId", mVehId);

		Loader<TaskReturn> loader = getSupportLoaderManager().initLoader(
				0, args, this);

		if (!getSupportLoaderManager().hasRunningLoaders())
			loader.forceLoad();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_map);

		String vid;
		Intent i = getIntent();
		Uri u = i.getData();
		// The last URI segment is either "statuses" or a numeric vehicle id; any other value makes
		// Integer.parseInt throw NumberFormatException.
		vid = u.getLastPathSegment();

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		histTime = (TextView) findViewById(R.id.hist_time);
		playpausebutton = (ImageButton) findViewById(R.id.playButton);
		seekBar.setEnabled(false);
		playpausebutton.setVisibility(View.INVISIBLE);
		seekBar.setOnSeekBarChangeListener(this);

		// A URI with no vehicle id closes the screen without downloading.
		if (vid.equals("statuses")) {
			finish();
			return;
		} else
			mVehId = Integer.parseInt(vid);
		// Start and end of the range, passed on unchanged to the download; both default to 0 when
		// the extras are missing.
		mFrom = i.getLongExtra("from", 0);
		mTo = i.getLongExtra("to", 0);

		mAcountHelper = new AccountsHelper(this,
				ACLiteContract.VehicleStatusTable.getURIAccountName(u));

		ACMobileIMapFragment mapFragment = (ACMobileIMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);

		mapFragment.setLabelMenuVisible(false);
		// Only on first creation is the map fragment retained and the camera set to a fixed
		// starting view; after recreation the retained map keeps its own camera.
		if (savedInstanceState == null)
			((Fragment) mapFragment).setRetainInstance(true);
		mMap = mapFragment.getMapHandler();

		if (savedInstanceState == null)
			mMap.moveCamera(new LatLng(51.97254, 20.154), 12);

		FragmentManager fm = getSupportFragmentManager();
		// Reuses the work fragment if one survived recreation; otherwise it is added without a
		// view.
		mWorkFragment = (DataFragment<TaskReturn>) fm.findFragmentByTag("work");
		if (mWorkFragment == null) {
			mWorkFragment = new DataFragment<TaskReturn>();
			fm.beginTransaction().add(mWorkFragment, "work").commit();
		}
		// mData is null until a download has finished. The dialog cannot be cancelled, so it stays
		// up until onLoadFinished or onDestroy dismisses it. A failed download keeps its error
		// dialog, so it is not drawn.
		if (mWorkFragment.mData == null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.history_downloading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.show();
			getData();
		} else if (mWorkFragment.mData.ex == null)
			newData(false); // no need to zoom, because we retained fragment
		// instance
		setupActionBar();
	}

	@Override
	protected void onDestroy() {

		// The map fragment may be retained, while newData adds a new marker and polyline on each
		// creation, so the old ones are removed here.
		if (timer != null)
			timer.cancel();
		if (marker != null)
			marker.remove();

		if (poly != null)
			poly.remove();
		if (dialog != null)
			dialog.dismiss();

		// Still null when onCreate closed the screen early.
		if (mAcountHelper != null)
			mAcountHelper.destroy(this);
		super.onDestroy();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int cur, boolean user) {
		// Only user drags restart playback. The setProgress calls in moveMarker report user as
		// false, which keeps them from feeding back into startAnimation. Progress is in seconds,
		// so on a 600-second range a drag to 150 restarts at fraction 0.25.
		if (user) {
			int max = (int) ((lastTs - firstTs) / 1000);
			float poz = (float) cur / max;
			startAnimation(poz);
			playpausebutton.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {

	}

	@Override
	public Loader<TaskReturn> onCreateLoader(int id, Bundle args) {
		return new DownloadHistoryTask(this, args);
	}

	@Override
	public void onLoadFinished(Loader<TaskReturn> arg0, TaskReturn data) {
		if (dialog != null)
			dialog.dismiss();

		// Stored before the error check so a recreated activity sees a finished download and does
		// not show the progress dialog again.
		mWorkFragment.mData = data;
		if (data.ex != null) {
			int errStr;
			// Each branch picks a string resource for the text field, the toast and the dialog
			// posted below; AC2ServerError supplies its own resource id.
			if (data.ex instanceof AC2ServerError) {
				errStr = ((AC2ServerError) data.ex).errorDescription();
				histTime.setText(((AC2ServerError) data.ex).errorDescription());
				Toast toast = Toast.makeText(
						this,
						((AC2ServerError) data.ex).errorDescription(),
						Toast.LENGTH_LONG);
				toast.show();
			} else if (data.ex instanceof UnknownHostException) {
				errStr = R.string.network_error;
				histTime.setText(R.string.network_error);
				Toast toast = Toast.makeText(this, R.string.network_error,
						Toast.LENGTH_LONG);
				toast.show();

			} else if (data.ex instanceof SocketTimeoutException) {
				errStr = R.string.network_timeout;
				histTime.setText(R.string.network_timeout);
				Toast toast = Toast.makeText(this, R.string.network_timeout,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				errStr = R.string.UNKNOWN;
				histTime.setText(R.string.UNKNOWN);
				Toast toast = Toast.makeText(this, R.string.UNKNOWN,
						Toast.LENGTH_LONG);
				toast.show();
			}
			handler.obtainMessage(MSG_SHOW_DIALOG, errStr, 0).sendToTarget();

		} else {
			mWorkFragment.mData = data;
			newData(true);
		}

	}

	/**
	 * Error dialog that finishes the host activity when OK is pressed. The message resource id
	 * travels in the arguments under "num", so it is restored when the fragment is recreated.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {

		static MyAlertDialogFragment newInstance(int num) {
			MyAlertDialogFragment f = new MyAlertDialogFragment();

			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		private int errMsg;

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
								public void onClick(DialogInterface dialog,
										int whichButton) {
									((HistoryActivity) getActivity())
											.doPositiveClick();
								}
							}).setMessage(errMsg).create();
		}
	}

	private void myShowErrorDialog(int errorStringResource) {
		DialogFragment newFragment = MyAlertDialogFragment
				.newInstance(errorStringResource);
		newFragment.show(getSupportFragmentManager(), "dialog");

	}

	protected void doPositiveClick() {
		finish();
	}

	@Override
	public void onLoaderReset(Loader<TaskReturn> arg0) {

	}

	// po pobraniu dannych, wywolywane rowniez przy zmianie orientacji w
	// przypadku lodera kiedy wyzej niz zoom == false
	void newData(boolean zoomTo) {
		// Draws the downloaded route as a polyline and collects its bounding box; zoomTo is false
		// after recreation because the retained map already has its camera.
		LatLng p;
		LatLngBounds bbox = new LatLngBounds();
		ArrayList<LatLng> line = new ArrayList<LatLng>();

		for (HistoryRecord hr : mWorkFragment.mData.list) {

			p = new LatLng(hr.lat, hr.lon);
			line.add(p);
			bbox.include(p);
		}

		poly = mMap.addPolyline(line, 3, 0xcc7733cc);

		final View mapView = getSupportFragmentManager().findFragmentById(
				R.id.map).getView();
		final LatLngBounds bounds = bbox;
		final boolean zoom = zoomTo;

		// An empty list still gets an empty polyline but no marker, and it ends in the no-history
		// dialog, whose OK closes the screen.
		if (mWorkFragment.mData.list.size() > 0) {
			if (mapView.getViewTreeObserver().isAlive()) {
				// Fitting the camera to bounds needs the map view's size, so this waits for the
				// next layout. The listener then removes itself so it runs once; the removal
				// method is renamed from Jelly Bean on.
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@SuppressLint("NewApi")
							// We check which build version we are using.
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
									mapView.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								} else {
									mapView.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								}

								if (zoom) {
									mMap.moveCamera(bounds, 0);
								}
							}
						});
			}

			// map_boat is decoded only for its size, which is used to centre the vehicle-type icon
			// on the background; the centring is exact only when that icon has the same size as
			// map_boat.
			Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.map_boat);
			final int icon_x_size = mBitmap.getWidth();
			final int icon_y_size = mBitmap.getHeight();

			HistoryRecord first = mWorkFragment.mData.list.get(0);
			
			MarkerOptions mo = new MarkerOptions();
			mo.position = new LatLng(first.lat, first.lon);
			final Bitmap bitmapOrg = BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_map_bg_green_stop);
			// Decoded resource bitmaps are immutable, so a mutable ARGB_8888 copy is made for the
			// Canvas to draw on.
			Bitmap mutableBitmap = bitmapOrg.copy(Bitmap.Config.ARGB_8888,
					true);
			Canvas singleUseCanvas = new Canvas(mutableBitmap);
			// Offsets centre the icon: a 48-pixel background and a 32-pixel icon give 24 - 16 = 8
			// on each axis.
			float imgOffX = (mutableBitmap.getWidth() / 2.f) - icon_x_size
					/ 2.f;
			float imgOffY = (mutableBitmap.getHeight() / 2.f) - icon_y_size
					/ 2.f;
			singleUseCanvas
					.drawBitmap(BitmapFactory.decodeResource(getResources(),
							VehicleStatuses
									.getMapIcon(mWorkFragment.mData.vehType))
							, imgOffX, imgOffY, null);
			mo.resource = mutableBitmap;
			mo.tiltle = mWorkFragment.mData.vehName;
			mo.snippet = "";
			mo.anchor_x = mutableBitmap.getWidth() / -2.f;
			mo.anchor_y = mutableBitmap.getHeight() / 2.f;
			marker = mMap.addMarker(mo);
			marker.showInfoWindow();
			
			HistoryRecord last = mWorkFragment.mData.list
					.get(mWorkFragment.mData.list.size() - 1);
			firstTs = first.ts;
			lastTs = last.ts;
			// Seek bar units are whole seconds: records spanning 7200000 ms give a maximum of
			// 7200.
			int max = (int) ((lastTs - firstTs) / 1000);
			seekBar.setMax(max);

			setTitle(getString(R.string.history_) + mWorkFragment.mData.vehName);
			seekBar.setEnabled(true);
			// A paused playback is restored at curTs by starting the animation and stopping it at
			// once, so the marker lands there without moving on; otherwise playback continues from
			// curTs.
			if (mWorkFragment.isAnimationPaused)
			{
				resume();
				playpausebutton.setImageResource(android.R.drawable.ic_media_play);		
				pause();
			}
			else
			{
				playpausebutton.setImageResource(android.R.drawable.ic_media_pause);
				resume();
			}
			playpausebutton.setVisibility(View.VISIBLE);
		} else {
			handler.obtainMessage(MSG_SHOW_DIALOG,
					R.string.no_history_found, 0).sendToTarget();
		}

	}

	@SuppressLint("NewApi")
	private void invalidateOnPostHoney() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Shows record actualRecord: the marker position, the speed snippet, the seek bar, the clock
	 * text, and curTs in the retained fragment so a recreated activity resumes there. Indices
	 * outside the list are ignored, which covers a startRecord equal to the list size.
	 */
	private void moveMarker() {
		if (actualRecord >= 0 && actualRecord < numOfRecords) {
			HistoryRecord p = mWorkFragment.mData.list.get(actualRecord);

			LatLng latLng = new LatLng(p.lat, p.lon);

			marker.setPosition(latLng);
			marker.setSnippet(p.sp + getString(R.string.km_h));

			int poz = (int) ((p.ts - firstTs) / 1000);
			seekBar.setProgress(poz);
			mWorkFragment.curTs=p.ts;
			Date d = new Date(p.ts);
			DateFormat timeFormat = SimpleDateFormat.getDateTimeInstance();
			histTime.setText(timeFormat.format(d));

			// The camera pans only when the point falls outside the visible bounds as adjusted by
			// Util.scaleBounds; a null result from getBounds skips panning.
			LatLngBounds bounds = mMap.getBounds();
			if (bounds != null) {
				bounds = Util.scaleBounds(bounds);
				if (!bounds.contains(latLng)) {
					mMap.animateCamera(latLng);
				}
			}

		}
	}

}
