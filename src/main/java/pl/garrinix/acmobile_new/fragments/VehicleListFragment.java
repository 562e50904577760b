/*
 * Shows the vehicle list with an account spinner and an add-account button above it, and passes
 * user actions to listeners the host sets through the two setters. Row taps and context menu
 * choices hand the row id, taken as the vehicle id, to VehicleSelectedListener. Spinner choices
 * and the add button go to AccountSelectedListener. The host fills the spinner through
 * updateAccounts and can move its selection with spinerSetAccount. Both of these need onCreateView
 * to have run first, since they use the views and the adapter created there.
 */
package pl.garrinix.acmobile_new.fragments;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;

import pl.garrinix.acmobile_new.R;

/**
 * A list fragment with additional account spiner
 */
public class VehicleListFragment extends ListFragment {
	public interface AccountSelectedListener{
	    public void onAccountSelected(String name);
	    public void onCreateAccountClick();
	}
	public interface VehicleSelectedListener{
		public void showOnMap(int vehId);
	    public void showVehDetails(int vehId);
	    public void showVehHistory(int vehId);
	    public void showTripReport (int vehId);
	}
	
	private Spinner spinner;
	private Button addAcountB;
	private ArrayAdapter<String> ar;
	protected ActionMode mActionMode;
	/**
	 * Set by the host through the setters below; while one is null, the events whose handlers
	 * check for it are ignored.
	 */
	AccountSelectedListener al;
	VehicleSelectedListener vl;
	
	public void setOnAccountSelectedListener(AccountSelectedListener l){
		al = l;
	}
	
	public void setOnVehicleSelectedListener(VehicleSelectedListener l){
		vl = l;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Inflate the menu from xml.
		getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the information about which row is selected.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The adapter's row id is taken as the vehicle id, and narrowing it to int keeps only its
		// low 32 bits.
		int vehId = (int)info.id;
		int action = item.getItemId();
		return contextAction(vehId,action);
	}
	
	private boolean contextAction(int vehId,int action){
		switch(action){
		case R.id.cmenu_map:
			vl.showOnMap(vehId);
			break;
		case R.id.cmenu_info:
			vl.showVehDetails(vehId);
			break;
		case R.id.cmenu_history:
			if(vl!=null)
				vl.showVehHistory(vehId);
			break;
		case R.id.cmenu_trip_report:
			vl.showTripReport(vehId);
			break;
		}	
		// Returns true for every item id, so the menu event always counts as handled here.
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		View v = inflater.inflate(R.layout.veh_list_fragment, container, false);
		spinner = (Spinner) v.findViewById(R.id.accounts_spinner);
		addAcountB = (Button) v.findViewById(R.id.add_accounts_button);

		// Setup list and spinner adapters
		ar = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item);
		// Turned off so that updateAccounts can clear and refill the adapter without a refresh per
		// change, and then notify once.
		ar.setNotifyOnChange(false);
		ar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(ar);
		// Spinner stays hidden until accounts are loaded
		spinner.setVisibility(View.GONE);

		// Create button listener
		addAcountB.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(al!=null)
					al.onCreateAccountClick();
			}
		});

		// Spinner item selector listener
		AdapterView.OnItemSelectedListener mSpinnerListener 
		= new AdapterView.OnItemSelectedListener() {
			@Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1,
	                int position, long id) {
	            // Account selection handler
				if(al!=null)
					al.onAccountSelected(ar.getItem(position));
	        }
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	
			}
	    };

	    spinner.setOnItemSelectedListener(mSpinnerListener);
	    
	    ListView lv = (ListView)v.findViewById(android.R.id.list);
	    // Long-pressing a row opens the menu built in onCreateContextMenu, and the choice is
	    // handled in onContextItemSelected.
	    registerForContextMenu(lv);
		return v;
	}

	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id){
		if(vl!=null)
			vl.showOnMap((int)id);
	}
	/**
	 * Sets acount in spinner
	 */
	public void spinerSetAccount(String acountName){
		int i;
		// Linear search by name; when nothing matches, i ends equal to getCount().
		for(i=0;i<ar.getCount();i++){
			if(ar.getItem(i).equals(acountName))
				break;
		}
		// The selection is changed only when it differs from the current one, so onItemSelected
		// fires only for a real change; a name not in the list changes nothing.
		if(i < ar.getCount() && spinner.getSelectedItemPosition()!=i){
			spinner.setSelection(i);
		}
	}
	/**
	 * Observer on accounts changes
	 * @param mAccounts - accounts array
	 */
	public void updateAccounts(ArrayList<Account> mAccounts) {
		// Replaces all the names with the given accounts, in list order.
		ar.clear();
		for (Account account : mAccounts) {
			ar.add(account.name);
		}
		ar.notifyDataSetChanged();
		
		// More than one account shows the spinner, exactly one hides both views since there is
		// nothing to choose, and none shows only the add-account button.
		if (mAccounts.size() > 1) {
			spinner.setVisibility(View.VISIBLE);
			addAcountB.setVisibility(View.GONE);
		} else if (mAccounts.size() == 1) {
			spinner.setVisibility(View.GONE);
			addAcountB.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.GONE);
			addAcountB.setVisibility(View.VISIBLE);			
		}
	}
}
