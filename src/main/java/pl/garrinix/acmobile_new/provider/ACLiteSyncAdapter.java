/*
 * Syncs one account's vehicles and their latest statuses from the server into the statuses
 * provider. onPerformSync gets an auth token and fetches the vehicle map, then reconciles local
 * rows with it: missing vehicles are deleted, new ones inserted, and changed names or types
 * rewritten. It then requests statuses with a per-account value kept in shared preferences and
 * writes each status into the matching row. The rows must exist before the status writes, because
 * updateVehStats only updates. Errors are logged and counted in SyncResult rather than rethrown.
 */
package pl.garrinix.acmobile_new.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

import pl.garrinix.acmobile_new.AC2ServerError;
import pl.garrinix.acmobile_new.NetworkUtilities;
import pl.garrinix.acmobile_new.model.VehicleObj;
import pl.garrinix.acmobile_new.model.VehicleStatuses;
import pl.garrinix.acmobile_new.provider.ACLiteContract.VehicleStatusTable;

public class ACLiteSyncAdapter extends AbstractThreadedSyncAdapter {



 private static final String TAG = "ACLiteSyncAdapter";

 /**
  * Preference key prefix; the account name is appended, so each account keeps its own saved ts
  * value.
  */
 private final static String STATUS_TS = "statusTs";

 private Context mContext;

 private AccountManager mAccountManager;


 public ACLiteSyncAdapter(Context context, boolean autoInitialize) {
     super(context, autoInitialize);
     mContext = context;
     mAccountManager = AccountManager.get(context);
 }



 
 /**
  * Works in two passes. The first deletes local rows whose _id is not a key of the server map. The
  * second walks the map, inserts rows missing locally with show=1, and rewrites name and type when
  * either differs. Keys are looked up with the _id read from the table, so the map must be keyed
  * by vehicle id.
  */
 private void updateVehs(Account account, ContentResolver resolver, Map<Integer, VehicleObj> list){
	 {
		 Cursor c = resolver.query(VehicleStatusTable.getURI(account.name), new String[]{ VehicleStatusTable.COL_ID }, null, null, null);
		 try {
	     while (c.moveToNext()){
	    	 int veh_id = c.getInt(0);
	    	 if (list.get(veh_id) == null){
	    		 // vehicle no longer on the server list
	    		 Uri vehStatUri = ContentUris.withAppendedId(VehicleStatusTable.getURI(account.name), veh_id);

        		 resolver.delete(vehStatUri, null, null);
	    	 }
	     }
		 } finally {
			//Close the cursor object
				if(c!= null)
					c.close();
			}
	 }
	
	 for(VehicleObj v : list.values()){
		 Uri vehStatUri = ContentUris.withAppendedId(VehicleStatusTable.getURI(account.name), v.id);
		 String newName;
		 int newType;
		 
		 Cursor c = resolver.query(vehStatUri, new String[]{ VehicleStatusTable.COL_ID, VehicleStatusTable.COL_NAME, VehicleStatusTable.COL_TYPE }, null, null, null);
		 try {
		 // An empty by-id query means a new vehicle. Only id, name, type and show are written, and
		 // the status columns stay null until updateVehStats fills them.
		 if (c.getCount() == 0){
			 ContentValues mNewValues = new ContentValues();

			 mNewValues.put(VehicleStatusTable.COL_ID, v.id);
			 mNewValues.put(VehicleStatusTable.COL_NAME, v.name);
			 mNewValues.put(VehicleStatusTable.COL_TYPE, v.type);
			 mNewValues.put(VehicleStatusTable.COL_SHOW, 1);

			
			 resolver.insert(VehicleStatusTable.getURI(account.name), mNewValues);
		 } else {
			
			 c.moveToFirst();
			 newName = c.getString(1);
			 newType = c.getInt(2); 
			 
			 // A null stored name makes equals throw; onPerformSync catches that
			 // NullPointerException and counts it as an I/O error.
			 if (!newName.equals(v.name) ||
				 v.type != newType){
				 ContentValues mNewValues = new ContentValues();

				 mNewValues.put(VehicleStatusTable.COL_NAME, v.name);
				 mNewValues.put(VehicleStatusTable.COL_TYPE, v.type);

				 resolver.update(vehStatUri, mNewValues, null, null);
			 }
		 }
		 } finally {
			 c.close();
		 }
	 }

 }
 

 /**
  * Writes only into a row that already exists, and only when its ts differs from the stored one.
  * Example: a stored ts of 1000 with vstat.ts 1000 skips the write, while vstat.ts 1060 rewrites
  * every status column. A vehicle without a row leaves veh_id at -1 and is ignored.
  */
 private void updateVehStats(Account account, ContentResolver resolver, VehicleStatuses vstat) {
     Uri vehObjUri = ContentUris.withAppendedId(
         VehicleStatusTable.getURI(account.name), vstat.id);
     
     long veh_id = -1;
     long stat_ts = 0;
     Cursor c = resolver.query(vehObjUri, new String[]{ VehicleStatusTable.COL_ID, VehicleStatusTable.COL_TIMESTAMP}, null, null, null);
     try{
    	 if (c.moveToFirst()){
    		 veh_id = c.getLong(0);
    		 stat_ts = c.getLong(1);
    	 }
     } finally {
    	 if(c!= null)
    		 c.close();
     }
     if (
    	veh_id != -1 &&
        stat_ts != vstat.ts){
    	 
	    ContentValues mNewValues = new ContentValues();
	
	    mNewValues.put(VehicleStatusTable.COL_NAME, vstat.name);
	    mNewValues.put(VehicleStatusTable.COL_TYPE, vstat.type);
        mNewValues.put(VehicleStatusTable.COL_STAT_ID,vstat.stat_id);
        mNewValues.put(VehicleStatusTable.COL_ANGLE, vstat.angle);
        mNewValues.put(VehicleStatusTable.COL_GPS, vstat.gps);
        mNewValues.put(VehicleStatusTable.COL_TIMESTAMP, vstat.ts);
        mNewValues.put(VehicleStatusTable.COL_LAT, vstat.lat);
        mNewValues.put(VehicleStatusTable.COL_LON, vstat.lon);
        mNewValues.put(VehicleStatusTable.COL_LOCATION, vstat.location);
        mNewValues.put(VehicleStatusTable.COL_VELOCITY, vstat.vehocity);
        // Ignition is stored as 2 for unknown, 1 for on and 0 for off, so a null stays distinct
        // from false in the INTEGER column.
        if (vstat.ignition == null) {
        	mNewValues.put(VehicleStatusTable.COL_IGNITION,2);
        } else if (vstat.ignition){
        	mNewValues.put(VehicleStatusTable.COL_IGNITION,1);
        } else if (!vstat.ignition){
        	mNewValues.put(VehicleStatusTable.COL_IGNITION,0);
        } 
        
        mNewValues.put(VehicleStatusTable.COL_DRIVER_NAME, vstat.driver_name);
        mNewValues.put(VehicleStatusTable.COL_LOGIN_METHOD, vstat.login_method);
        mNewValues.put(VehicleStatusTable.COL_TEL_NUMBER, vstat.tel_number);
        
	
	    resolver.update(vehObjUri, mNewValues, null, null);
     }
 }

 @Override
 public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                           SyncResult syncResult) {
	 String authtoken = null;
	 ContentResolver resolver = mContext.getContentResolver();
	    try {

	    	// With notifyAuthFailure true, AccountManager may post a sign-in notification and
	    	// return null instead of a token.
	    	authtoken = mAccountManager.blockingGetAuthToken(account, "AC2_TOKEN", true);
	    	
	        final Map<Integer, VehicleObj> list =
                NetworkUtilities.getVehicles(authtoken, 0);
	        updateVehs(account, resolver, list);
	        

	        final SharedPreferences sharedPref = mContext.getSharedPreferences("ac2mobile_prefs", Context.MODE_PRIVATE);
	        // Defaults to 0 for an account that has never synced.
	        Long mTs = sharedPref.getLong(STATUS_TS + account.name, 0);
	        
	        final List<VehicleStatuses> stats_list = new ArrayList<VehicleStatuses>();
	        // getStatuses takes the saved value and fills stats_list; its return value replaces
	        // mTs and is what gets saved afterwards.
	        mTs = NetworkUtilities.getStatuses(authtoken, list, stats_list,mTs);

	    	for (VehicleStatuses v : stats_list) {

	    		updateVehStats(account, resolver, v);
	    	}
	        //save ts
	        final SharedPreferences.Editor editor = sharedPref.edit();
	        editor.putLong(STATUS_TS + account.name, mTs);
	   		// Saved only after every status is written, so if anything above throws, the old value
	   		// stays and the next sync asks again from it. commit writes synchronously.
	   		editor.commit();

	    } catch (final NullPointerException e){
        	Log.e(TAG, "NullPointer", e);
        	// Counted as an I/O error, which SyncResult treats as a soft error.
        	syncResult.stats.numIoExceptions++;
        } catch (final OperationCanceledException e) {
            Log.e(TAG, "OperationCanceledExcetpion",e );
        } catch (final AuthenticatorException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "AuthenticatorException", e);
        } catch (final IOException e) {
            Log.e(TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
        } catch (final AC2ServerError e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "AC2ServerError", e);
            if (e == null )
            	Log.e(TAG, "WTF", e);
            else if (e.errorCode == AC2ServerError.INVALIS_SESSION_ID
            	|| e.errorCode == AC2ServerError.NO_CHECK_LOGIN_NO_CLIENT){
            	// Session and login errors count as auth failures. The token is invalidated so the
            	// next blockingGetAuthToken asks the authenticator for a new one.
            	syncResult.stats.numAuthExceptions++;
            	mAccountManager.invalidateAuthToken("pl.garrinix.ac2.acount", authtoken);
            }
        } catch (final XmlPullParserException e) {
            syncResult.stats.numParseExceptions++;
            Log.e(TAG, "XmlPullParserException", e);
        }

 }
}
