/*
 * Lists a vehicle's trip records and, on a tap, opens HistoryActivity limited to that trip's time
 * span. The host must call setTrip and setUri before rows can be tapped.
 */
package pl.garrinix.acmobile_new.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import pl.garrinix.acmobile_new.HistoryActivity;
import pl.garrinix.acmobile_new.R;
import pl.garrinix.acmobile_new.model.ReportRecord;

public class TripReportFragment extends ListFragment {
	private List<ReportRecord> mTrip;
	public Uri u;
	public String Account;
	
	public void setUri(Uri u){
		this.u = u;
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id){
		// mTrip must hold the records in the same order as the list rows so that position picks
		// the record shown. u passes the vehicle's data URI on, and tsStart and tsEnd become the
		// "from" and "to" extras.
		ReportRecord r = mTrip.get(position);
		Intent intent = new Intent(getActivity(), HistoryActivity.class);
		intent.setData(u);
		intent.putExtra("from", r.tsStart);
		intent.putExtra("to", r.tsEnd);
		startActivity(intent);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(
				R.layout.trip_report_fragment, container, false);
	}
	
	public void setTrip(List<ReportRecord> trip){
		mTrip = trip;
	}
}
