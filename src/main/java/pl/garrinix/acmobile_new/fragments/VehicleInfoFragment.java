/*
 * Shows one vehicle's last reported status from fragment arguments that are read once in onCreate,
 * and offers map, navigation, call, share and status-refresh actions. onCreate first writes the
 * share image shared.png, then fills the fields and builds mUri from the account name and vehicle
 * id. onCreateView renders those fields, and the share menu reuses the same coordinates through
 * wspDescriotion and decimalToDMS. A refresh goes through MyAlertDialogFragment, whose Yes button
 * reaches refreshStat on the pager's current page. refreshStat runs ReqiestStatusTask to request a
 * new status off the main thread and reports the outcome in a toast.
 */
package pl.garrinix.acmobile_new.fragments;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

import pl.garrinix.acmobile_new.AC2ServerError;
import pl.garrinix.acmobile_new.ACLiteMap;
import pl.garrinix.acmobile_new.NetworkUtilities;
import pl.garrinix.acmobile_new.R;
import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.model.VehicleStatuses;
import pl.garrinix.acmobile_new.provider.ACLiteContract;

public class VehicleInfoFragment extends Fragment {

	private double lon;
	private double lat;
	private Date dstatusDate;
	private String accountName;
	private int vehId;
	public String name;
	private int speed;
	private int angle;
	private String locationDescription;
	private int gpsState;
	private int type;
	private int ignition;
	private Uri mUri;
	private String tel_number;
	private String driver_name;
	private int login_method;
	private ShareActionProvider mShareActionProvider;

	private static final int NUM_METHODS = 3;
	/**
	 * The index is the login method code: codes 0 to 3 map to the four icons, and onCreateView
	 * clamps larger codes to NUM_METHODS, which is the last index.
	 */
	private static int[] loginMethodIcons = new int[]{
		R.drawable.default_driver, R.drawable.tacho, R.drawable.default_driver, R.drawable.dallas_bir_nfcard};

	@Override
	@SuppressLint("NewApi")
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		inflater.inflate(R.menu.veh_details, menu);
		// The share action is added only on API 14 and later, where ShareActionProvider exists;
		// older devices get only the inflated menu. Its intent is built once here from the values
		// read in onCreate, so it does not change while the menu lives.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			MenuItem item = menu.add(0, 0, 0, "Udostępnij");
			mShareActionProvider = new ShareActionProvider(
					getActivity());
	        item.setActionProvider(mShareActionProvider);
	        item.setIcon(android.R.drawable.ic_menu_share);
	        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_msg_title) + name);
	        shareIntent.putExtra("sms_body", getString(R.string.share_msg_title) + name + " " + locationDescription + "\n" + wspDescriotion());
	        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg_title) + name + " " + locationDescription + "\n" + wspDescriotion());
	        // Points at the file that copyPrivateRawResuorceToPubliclyAccessibleFile wrote in
	        // onCreate, which runs before the options menu is created.
	        Uri uri = Uri.fromFile(getActivity().getFileStreamPath("shared.png"));
	        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
	        mShareActionProvider.setShareIntent(shareIntent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each handled item returns true to consume the event; any other id returns false so the
		// activity or other fragments can handle it.
		switch (item.getItemId()) {
			case R.id.veh_info_menu_map:
				onButtonClickMap();
				return true;
			case R.id.veh_info_menu_status:
				onButtonClickRefresh();
				return true;
			case R.id.veh_info_menu_navigate:
				onButtonClickNav();
				return true;
			case R.id.veh_info_menu_help:
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(getString(R.string.veh_infi_help)));
				startActivity(helpIntent);
				return true;
		}
		return false;
	}
	
	public void onButtonClickMap(){
		// In the two-pane layout the calling activity shows the map, so the vehicle URI goes back
		// as the result and this activity closes. On a single pane the map activity is started,
		// and CLEAR_TOP drops any activities above an ACLiteMap already in the task.
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			getActivity().setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, mUri));
			getActivity().finish();
		} else {
			Intent intent = new Intent(getActivity(), ACLiteMap.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(mUri);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		//prepare shared content image
		copyPrivateRawResuorceToPubliclyAccessibleFile();
		// Without arguments vehId, lon and lat default to -1, text fields to "", and the numbers and
		// the time to 0.
		vehId = getArguments() != null ? getArguments().getInt(
				"vehId") : -1;
				accountName = getArguments() != null ? getArguments().getString(
					"accountName") : "";
				lon = getArguments() != null ? getArguments().getDouble(
					"lon") : -1;
				lat = getArguments() != null ? getArguments().getDouble(
					"lat") : -1;
				name = getArguments() != null ? getArguments().getString(
					"name") : "";
				locationDescription = getArguments() != null ? getArguments().getString(
					"locationDescription") : "";
				speed = getArguments() != null ? getArguments().getInt(
					"speed") : 0;
				angle = getArguments() != null ? getArguments().getInt(
					"angle") : 0;
				gpsState = getArguments() != null ? getArguments().getInt(
					"gpsState") : 0;
				dstatusDate = new Date(getArguments() != null ? getArguments().getLong(
					"dstatusDate") : 0);
				type = getArguments() != null ? getArguments().getInt("type") : 0;
				ignition = getArguments() != null ? getArguments().getInt("ignition") : 0;
				tel_number = getArguments() != null ? getArguments().getString(
					"tel_number") : "";
				login_method = getArguments() != null ? getArguments().getInt("login_method") : 0;
				driver_name = getArguments() != null ? getArguments().getString(
					"driver_name") : "";
				//Constructs URI
				mUri = ContentUris
						.withAppendedId(ACLiteContract.VehicleStatusTable
								.getURI(accountName), vehId);
	}

	public void onButtonClickNav() {
		// Passes latitude first, then longitude, as decimal degrees; with no arguments both are
		// -1.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:///?ll="
				+ lat + "," + lon));
		startActivity(intent);
	}
	
	public void onButtonClickCall() {
		// Whitespace is removed, so a number stored as "12 34 56" becomes "tel:123456";
		// ACTION_VIEW opens the dialer without placing the call.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + tel_number.replaceAll("\\s","")));
		startActivity(intent);
	}
	

	
	/**
	 * Turns a non-negative decimal degree value into degrees, minutes and seconds, such as 8.98
	 * giving 8°58'48.00". wspDescriotion passes the absolute value and adds the hemisphere letter
	 * itself. The seconds use the default locale's decimal mark.
	 */
	String decimalToDMS(double coord) {
		String output, degrees, minutes, seconds;

		//gets the modulus the coordinate divided by one (MOD1).
		//in other words gets all the numbers after the decimal point.
		//e.g.  mod = 8.98 % 1;   // mod = 0.98
		//
		//next get the coordinates and convert to integer.
		//e.g. coord = 8
		//e.g. coord = 8.98;
		double mod = coord % 1;
		// The cast truncates toward zero; callers pass Math.abs of the coordinate so every part
		// stays non-negative.
		int intPart = (int)coord;

		//set degrees to the value of intPart
		//e.g. degrees = "8"
		degrees = String.valueOf(intPart);

		//next times the MOD1 of degrees by 60 so we can find the integer part for minutes.
		//get the MOD1 of the new coord to find the numbers after the decimal point.
		//e.g. coord = mod * 60
		//e.g. coord = 0.98 * 60
		//e.g. coord = 58.8
		//e.g. mod = 58.8 % 1;  //mod = 0.8
		coord = mod * 60;
		mod = coord % 1;
		intPart = (int)coord;

		//set minutes to the value of intPart
		//e.g. minutes = "58"
		minutes = String.valueOf(intPart);

		//get the MOD1 of the new coord to find the numbers after the decimal point.
		//e.g. coord = mod * 60
		//e.g. coord = 0.80 * 60
		//e.g. coord = 48
		coord = mod * 60;
		// Only the seconds are rounded, to two decimals; degrees and minutes are truncated.
		seconds = String.format("%.2f",coord);

		//make the output string by putting it all together :)
		output = degrees + "°" + minutes + "'" + seconds + "\"";

		//return the coordinate value to the caller
		return output;
	}//end decimalToDMS.

	/**
	 * Sixteen compass points clockwise from north, with N repeated at the end so that index 16
	 * from degToRose still names north.
	 */
	static final String[] DirTable = new String[]{"N",
		"NNE",
		"NE",
		"ENE",
		"E",
		"ESE",
		"SE",
		"SSE",
		"S",
		"SSW",
	"SW",
	"WSW",
	"W",
	"WNW",
	"NW",
	"NNW","N"};

	
	public static String degToRose(int angle){
		// Adds 11 so each sector straddles its point, wraps at 360, then divides by 22. For
		// example, 90 gives 101/22 = 4, which is E; 350 gives 361%360 = 1, which is index 0, N;
		// 345 gives 356/22 = 16, which is the trailing N.
		return DirTable[(angle+11)%360/22];
	}

	/**
	 * Longitude comes first, then latitude, each followed by its hemisphere letter and a space. A
	 * value of exactly 0 gets W or S, because only positive values pick E or N.
	 */
	private String wspDescriotion(){
		return new StringBuilder()	
			.append(decimalToDMS(Math.abs(lon))).append(lon>0?"E ":"W ")
			.append(decimalToDMS(Math.abs(lat))).append(lat>0?"N ":"S ")
			.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.veh_details,
				container, false);

		v.requestFocus();

		ImageView veh_icon = (ImageView) v.findViewById(R.id.veh_icon_bg);
		// The background reflects motion and ignition, where only ignition code 1 counts as on;
		// the foreground depends on the vehicle type.
		veh_icon.setImageResource(VehicleStatuses
				.calcListIconBGResource(speed, ignition == 1));
		ImageView veh_icon1 = (ImageView) v.findViewById(R.id.veh_icon_fg);
		veh_icon1.setImageResource(VehicleStatuses
				.getMapIcon(type));
		((TextView) v.findViewById(R.id.veh_info_location_val))
				.setText(wspDescriotion());

		((TextView) v.findViewById(R.id.veh_info_location_desc_val))
				.setText(locationDescription);
		((TextView) v.findViewById(R.id.veh_info_speed_val))
				.setText("" + speed);
		// A stopped vehicle shows no heading, so the angle field keeps the layout's default text.
		if (speed > 0) {
			((TextView) v.findViewById(R.id.veh_info_angle_val))
					.setText(degToRose(angle));
		}
		//Call button
		final ImageView callButton = (ImageView) v.findViewById(R.id.telButton);
		// The button is hidden by default and is shown only when a phone number is present, below.
		callButton.setVisibility(View.GONE);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onButtonClickCall();
			}
		});
		//Driver phone
		if(!TextUtils.isEmpty(tel_number)){
			((TextView) v.findViewById(R.id.driver_tel)).setText(tel_number);
			callButton.setVisibility(View.VISIBLE);
		}
		//Driver name
		if(!TextUtils.isEmpty(driver_name)){
			((TextView) v.findViewById(R.id.driver_name)).setText(driver_name);
			v.findViewById(R.id.image_login_method).setVisibility(View.VISIBLE);
			int lm = login_method;
			// Codes above 3 fall back to the last icon; for example, login_method 5 shows
			// loginMethodIcons[3].
			if(login_method > NUM_METHODS)
				lm = NUM_METHODS;
			((ImageView) v.findViewById(R.id.image_login_method)).setImageResource(loginMethodIcons[lm]);
		}else{
			v.findViewById(R.id.image_login_method).setVisibility(View.GONE);
		}
		//GPS state
		TextView gpsStateDescription = ((TextView) v
				.findViewById(R.id.veh_info_gps_val));
		// gpsState is a bit mask. If bit 1 is clear, the text is replaced with the GPS-off
		// message. Bits 4 and 8 append current or stored data, and 4 wins when both are set. Bit
		// 16 appends 3D. Bits 32 and 64 replace everything with an error message, and 64 is
		// checked last so it wins. For example, 21 (1+4+16) appends the actual-data and 3D texts
		// to the layout's text.
		if((gpsState & 1)!=1){
			gpsStateDescription.setText(R.string.gps_stat_gps_off);
		}
		if((gpsState & 4)==4){
			//GPS DATA
			gpsStateDescription.append(getString(R.string.gps_stat_actual));
		} else if((gpsState & 8)==8){
			gpsStateDescription.append(getString(R.string.gps_stat_memory));
		}
		if((gpsState & 16)==16){
			//GPS 3D
			gpsStateDescription.append(getString(R.string.gps_stat_3d));
		} 
		// setText is used rather than append, so an antenna error discards the descriptions added
		// above.
		if((gpsState & 32)==32){
			//GPS ANTENA ERROR
			gpsStateDescription.setText(R.string.gps_stat_antena_error);
		} 
		if((gpsState & 64)==64){
			//GPS CHIP DAMAGE
			gpsStateDescription.setText(R.string.gps_stat_gps_damage);
		}

		//Time
		DateFormat dateFormat = SimpleDateFormat
				.getDateTimeInstance();
		((TextView) v.findViewById(R.id.veh_info_time_val))
				.setText(dateFormat.format(dstatusDate));

		return v;
	}

	/**
	 * Confirmation dialog shown before a status request, with a payment warning as its message;
	 * the No button does nothing.
	 */
	public static class MyAlertDialogFragment extends DialogFragment {
		/**
		 * Yes sends refreshStat to the page the pager shows, which opened this dialog; a turned
		 * activity or a reload of the pages keeps that page in place.
		 */
		static MyAlertDialogFragment newInstance() {
			return new MyAlertDialogFragment();
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {				
			super.onCreate(savedInstanceState);

		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			return new AlertDialog.Builder(getActivity()).setPositiveButton(
					R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Finds the pager in the hosting activity and asks its adapter for the
							// current page; the cast requires that page to be a
							// VehicleInfoFragment.
							ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
							((VehicleInfoFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).refreshStat();
						}
					}).setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					}).setMessage(R.string.payment_warning).create();
		}
	}

	// Refresh button click - asks for confirmation before requesting a new status
	public void onButtonClickRefresh() {
		// The dialog is shown through the activity's support fragment manager under the tag
		// "dialog".
		DialogFragment newFragment = MyAlertDialogFragment.newInstance();
		newFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	/**
	 * Requests controller for new status.
	 */
	protected void refreshStat() {
		// The task's constructor shows a progress dialog, so this must run on the main thread. The
		// vehicle id travels in a TaskRequest, and the account name selects the credentials.
		new ReqiestStatusTask(getActivity(), accountName)
		.execute(new TaskRequest(vehId));
	}

	/**
	 * Parameter object for ReqiestStatusTask; only the first request passed to execute is used.
	 */
	public class TaskRequest {
		public int vehId;

		public TaskRequest(int v) {
			vehId = v;
		}
	}

	public class ReqiestStatusTask extends
	AsyncTask<TaskRequest, Void, ReqiestStatusTask.TaskReturn> {
		private AccountsHelper mAcountHelper;
		private ProgressDialog mProgresDialog;
		private Activity mContext;

		/**
		 * The progress dialog is shown at once and cannot be cancelled, so the user waits until
		 * onPostExecute dismisses it.
		 */
		public ReqiestStatusTask(Activity context, String aname) {
			super();
			mAcountHelper = new AccountsHelper(context, aname);
			mProgresDialog = new ProgressDialog(context);
			mContext = context;
			mProgresDialog.setMessage(getString(R.string.stat_request_sending));
			mProgresDialog.setIndeterminate(true);
			mProgresDialog.setCancelable(false);
			mProgresDialog.show();
		}

		@Override
		protected void onPostExecute(TaskReturn result) {
			// When this page is gone with its activity, the dialog's window went with it.
			if (mProgresDialog != null && isAdded()) {
				mProgresDialog.dismiss();
			}
			// A permission-denied server error gets its own message, other server errors show
			// their own description, an unknown host shows the network error, and any other
			// exception shows the generic message. With no exception, the request counts as sent.
			if (result.ex != null) {
				// An error occurred so we handle the final execution here.
				if (result.ex instanceof AC2ServerError) {
					if (((AC2ServerError) result.ex).errorCode 
							== AC2ServerError.PERMISSION_ACTION_DENIED) {
						Toast toast = Toast.makeText(mContext,
								R.string.status_request_permission_erro_toast,
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						Toast toast = Toast.makeText(mContext, 
								((AC2ServerError) result.ex).errorDescription(),
								Toast.LENGTH_LONG);
						toast.show();
					}
				} else if (result.ex instanceof UnknownHostException) {
					Toast toast = Toast.makeText(mContext,
							R.string.network_error, Toast.LENGTH_LONG);
					toast.show();
				} else {
					Toast toast = Toast.makeText(mContext,
							R.string.UNKNOWN, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(mContext,
						R.string.stat_req_done_toast, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected TaskReturn doInBackground(TaskRequest... arg0) {
			TaskReturn ret = new TaskReturn();
			try {
				// Blocks until the account manager returns a token, so this call must stay off the
				// main thread; the true flag lets it post a notification if the user has to sign
				// in again.
				String token = mAcountHelper.am.blockingGetAuthToken(
						mAcountHelper.mAccount, "AC2_TOKEN", true);
				ret.stat = NetworkUtilities.statusRequest(token, arg0[0].vehId);
			} catch (OperationCanceledException e) {
				ret.ex = e;
				e.printStackTrace();
			} catch (AuthenticatorException e) {
				ret.ex = e;
				e.printStackTrace();
			} catch (AC2ServerError e) {
				ret.ex = e;
				e.printStackTrace();
			} catch (IOException e) {
				ret.ex = e;
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				ret.ex =e;
				e.printStackTrace();
			}
			// Checked errors are stored in ret.ex instead of being thrown, so onPostExecute can
			// report them on the main thread.
			return ret;
		}

		/**
		 * Carries either the caught exception or the server's answer back to onPostExecute.
		 */
		public class TaskReturn {
			public Exception ex;
			public boolean stat;
		}

	}
	/**
	 * Copies the launcher icon into the app's files as shared.png, opened world-readable so the
	 * app receiving the share intent can read it through its file URI.
	 */
	private void copyPrivateRawResuorceToPubliclyAccessibleFile() {
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = getResources().openRawResource(R.drawable.ic_launcher);
			outputStream = getActivity().openFileOutput("shared.png",
					Context.MODE_WORLD_READABLE);

			byte[] buffer = new byte[1024];
			int readLength;
			try {
				// read returns -1 at the end of the stream, which ends the loop; a read or write
				// error stops the copy and leaves the file as far as it was written.
				while ((readLength = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, readLength);
        }
			} catch (IOException e) {

			}
		} catch (FileNotFoundException e1) {

		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {

			}
			try {
				// Null when the file could not be opened.
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {

			}
		}
	}	
}
