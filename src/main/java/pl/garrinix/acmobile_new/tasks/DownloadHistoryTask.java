/*
 * Downloads one vehicle's history records off the main thread for a loader. The constructor reads
 * the vehicle id, time range and account name from the argument bundle. loadInBackground first
 * takes the vehicle's type and name from the account's vehicle status content URI, then gets an
 * auth token and passes the result list to NetworkUtilities.getHistory to fill. Token, server, I/O
 * and XML failures are stored in the result instead of thrown, so callers must check ex before
 * using the list.
 */
package pl.garrinix.acmobile_new.tasks;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.garrinix.acmobile_new.AC2ServerError;
import pl.garrinix.acmobile_new.NetworkUtilities;
import pl.garrinix.acmobile_new.acount.AccountsHelper;
import pl.garrinix.acmobile_new.model.HistoryRecord;
import pl.garrinix.acmobile_new.provider.ACLiteContract;

public class DownloadHistoryTask extends AsyncTaskLoader<DownloadHistoryTask.TaskReturn> {
	private AccountsHelper mAcountHelper;
	int vehId;
	String token;
	long startTime, endTime;
	
	public DownloadHistoryTask(Activity context, Bundle args) {
		super(context);
        vehId = args.getInt("vehId");
        token = args.getString("token");
        // A missing start or end time becomes 0.
        startTime = args.getLong("start_time", 0);
        endTime = args.getLong("end_time", 0);
        String aname = args.getString("aname");
        mAcountHelper = new AccountsHelper(context, aname);
	}
	
	@Override
	public TaskReturn loadInBackground() {
		TaskReturn ret = new TaskReturn();
		ret.list = new ArrayList<HistoryRecord>();
		Uri uri = ContentUris.withAppendedId(
				ACLiteContract.VehicleStatusTable.getURI(mAcountHelper.mAccount.name), vehId);
		Cursor c = this.getContext().getContentResolver().query(uri, new String[]{ "type", "name" },
				null, null, null);
		// Type and name are set only when exactly one row matches. Otherwise vehType stays 0,
		// vehName stays null, and the download still runs.
		if (c.getCount() == 1) {
			c.moveToFirst();
			ret.vehType = c.getInt(0);
			ret.vehName = c.getString(1);
		}
		c.close();
		try {
			// Blocks this background thread until a token of type "AC2_TOKEN" is returned. If a
			// later call fails, the list keeps any records added before the failure.
			token = mAcountHelper.am.blockingGetAuthToken(mAcountHelper.mAccount, "AC2_TOKEN", true);
			NetworkUtilities.getHistory(token, vehId, startTime, endTime, ret.list);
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
			ret.ex = e;
			e.printStackTrace();
		}
        return ret;
	}
	
	public class TaskReturn {
		public List<HistoryRecord> list;
		/**
		 * Null after a successful download; otherwise it holds the exception caught in
		 * loadInBackground.
		 */
		public Exception ex;
		public String vehName;
		public int vehType;
		
		public TaskReturn() {
		}
	}
}
