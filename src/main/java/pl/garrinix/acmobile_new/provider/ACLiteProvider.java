/*
 * Serves per-account vehicle status rows from a local SQLite table through URIs of the form
 * <account>/statuses and <account>/statuses/<id>. The static UriMatcher routes each call to a
 * table case or a by-id case. Query, update and delete put an escaped account condition ahead of
 * the caller's selection, and the by-id cases also pin _id. insert takes the account from the URI,
 * and each write notifies the ContentResolver so that cursors from query, which watch their
 * request URI, can reload. DatabaseHelper creates the table with a composite (_id, account) key
 * and drops and recreates it when upgrading from a version below 10.
 */
package pl.garrinix.acmobile_new.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import pl.garrinix.acmobile_new.provider.ACLiteContract.VehicleStatusTable;

public class ACLiteProvider extends ContentProvider {
	

	/**
	 * Match codes for the two patterns registered in the static block. UriMatcher.NO_MATCH (-1)
	 * reaches the default branches, which throw.
	 */
	private static final int CASE_STATUS_TABLE = 2;
	private static final int CASE_STATUS_BY_ID = 3;
	private static final String DATABASE_NAME = "ac2lite.db";
	/**
	 * Stored in the database file; opening a file with an older number runs onUpgrade.
	 */
	private static final int DATABASE_VERSION = 10;
	/**
	 * Identity column map that query installs on its builder, which limits projections to the
	 * listed columns.
	 */
	private static HashMap<String, String> sVehicleStatusProjectionMap;
	/**
	 * Created in onCreate; every data call gets its database from it.
	 */
	private DatabaseHelper mOpenHelper;
	/**
	 * Built once in the static block and shared by every instance.
	 */
	private static final UriMatcher sUriMatcher;


	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {

			// calls the super constructor, requesting the default cursor
			// factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * 
		 * Creates the underlying database table
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// _id is not unique by itself, because the same vehicle id can appear under several
			// accounts, so the key is (_id, account). lat and lon are declared INTEGER, but
			// SQLite's type affinity keeps non-integral doubles as REAL.
			db.execSQL("CREATE TABLE " + VehicleStatusTable.TABLE_NAME + " ("
					+ VehicleStatusTable.COL_ID + " INTEGER,"
					+ VehicleStatusTable.COL_STAT_ID + " INTEGER,"
					+ VehicleStatusTable.COL_LOCATION + " TEXT,"
					+ VehicleStatusTable.COL_ANGLE + " INTEGER,"
					+ VehicleStatusTable.COL_ALTITUDE_ + " INTEGER,"
					+ VehicleStatusTable.COL_GPS + " INTEGER,"
					+ VehicleStatusTable.COL_LAT + " INTEGER,"
					+ VehicleStatusTable.COL_LON + " INTEGER,"
					+ VehicleStatusTable.COL_TIMESTAMP + " INTEGER,"
					+ VehicleStatusTable.COL_VELOCITY + " INTEGER,"
					+ VehicleStatusTable.COL_NAME + " TEXT,"
					+ VehicleStatusTable.COL_ACCOUNT + " TEXT,"
					+ VehicleStatusTable.COL_SHOW + " INTEGER,"
					+ VehicleStatusTable.COL_TYPE + " INTEGER,"
					+ VehicleStatusTable.COL_IGNITION + " INTEGER,"
					+ VehicleStatusTable.COL_DRIVER_NAME + " TEXT,"
					+ VehicleStatusTable.COL_LOGIN_METHOD + " INTEGER,"
					+ VehicleStatusTable.COL_TEL_NUMBER + " TEXT"
					+ ", PRIMARY KEY(" + VehicleStatusTable.COL_ID + ","
					+ VehicleStatusTable.COL_ACCOUNT + "));");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Versions before 10 are dropped and recreated.
			
			if (oldVersion < 10) {
				// Discards every stored row. On the next sync, updateVehs inserts each server
				// vehicle again, because it inserts whenever a by-id query comes back empty.
				db.execSQL("DROP TABLE " + VehicleStatusTable.TABLE_NAME + ";");
				onCreate(db);
			} else {
				if (oldVersion == 6) {
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_SHOW + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_TYPE + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_IGNITION + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_IGNITION + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_DRIVER_NAME + " TEXT;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_LOGIN_METHOD + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_TEL_NUMBER + " TEXT;");
				} else if (oldVersion == 7) {
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_TYPE + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_IGNITION + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_DRIVER_NAME + " TEXT;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_LOGIN_METHOD + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_TEL_NUMBER + " TEXT;");
				} else if (oldVersion == 8) {
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_IGNITION + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_DRIVER_NAME + " TEXT;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_LOGIN_METHOD + " INTEGER;");
					db.execSQL("ALTER TABLE statuses ADD COLUMN "
							+ VehicleStatusTable.COL_TEL_NUMBER + " TEXT;");
				}
				if (oldVersion <= 9){
					 db.execSQL("ALTER TABLE statuses ADD COLUMN "
								+ VehicleStatusTable.COL_ANGLE + " INTEGER;");
				}
			}

		}
	}

	/**
	 * Builds WHERE from the account condition first and then the caller's selection in
	 * parentheses, so selectionArgs bind only to placeholders in that selection. Example: a delete
	 * on .../fleet/statuses/42 with a null selection gives "_id=42 AND account= 'fleet' ".
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String where;
		int count;

		switch (sUriMatcher.match(uri)) {
		case CASE_STATUS_TABLE:

			String acct_name = VehicleStatusTable.getURIAccountName(uri);
			where = VehicleStatusTable.COL_ACCOUNT + "= " + DatabaseUtils.sqlEscapeString(acct_name) + " "
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

			count = db.delete(VehicleStatusTable.TABLE_NAME, where,
					selectionArgs);
			break;

		case CASE_STATUS_BY_ID:
			// The # pattern admits only digits here, so the id is spliced into the SQL unquoted.
			String status_id = uri.getPathSegments().get(2);
			acct_name = VehicleStatusTable.getURIAccountName(uri);
			
			where = VehicleStatusTable.COL_ID + "=" + status_id + " AND "
					+ VehicleStatusTable.COL_ACCOUNT + "= " + DatabaseUtils.sqlEscapeString(acct_name) + " "
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

			count = db.delete(VehicleStatusTable.TABLE_NAME, where,
					selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Sends a change notice even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {

		String type;

		switch (sUriMatcher.match(uri)) {
		case CASE_STATUS_TABLE:
			type = VehicleStatusTable.DIR_MIME;
			break;

		case CASE_STATUS_BY_ID:
			type = VehicleStatusTable.MIME;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// Validate the requested uri
		if (sUriMatcher.match(uri) != CASE_STATUS_TABLE) {
			// A by-id URI is rejected too; the row's id must arrive in the values as _id.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copies the values so that adding the account column leaves the caller's
			// ContentValues untouched.
			values = new ContentValues(initialValues);

		} else {
			values = new ContentValues();
		}


		String acct_name = VehicleStatusTable.getURIAccountName(uri);	
		// The URI's account overrides any account the caller put in the values, so the row lands
		// under the account its URI names.
		values.put(VehicleStatusTable.COL_ACCOUNT, acct_name);
		
		long rowId = db.insert(VehicleStatusTable.TABLE_NAME, null, values);

		// db.insert returns -1 on failure, such as a duplicate (_id, account). The appended number
		// is the _id column, as the by-id paths match it; SQLite's rowid differs, because the key
		// is composite.
		if (rowId > 0) {
			Uri vehStatUri = ContentUris.withAppendedId(
					VehicleStatusTable.getURI(acct_name), values.getAsLong(VehicleStatusTable.COL_ID));
			getContext().getContentResolver().notifyChange(vehStatUri, null);
			return vehStatUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * 
	 * Initializes the content provider when it is created.
	 */
	@Override
	public boolean onCreate() {

		// Only builds the helper; the database file is opened or created on the first
		// getWritableDatabase or getReadableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Both cases restrict rows to the URI's account through appendWhere, and SQLiteQueryBuilder
	 * then ANDs the caller's selection onto it. Because a projection map is set, a null projection
	 * selects every mapped column. Example: .../fleet/statuses with no sort order selects the
	 * mapped columns WHERE account= 'fleet', ordered by ts ascending.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;
		String acct_name;
		String status_id;
		
		switch (sUriMatcher.match(uri)) {
		case CASE_STATUS_TABLE:
			acct_name = VehicleStatusTable.getURIAccountName(uri);	
			qb.setTables(VehicleStatusTable.TABLE_NAME);
			qb.setProjectionMap(sVehicleStatusProjectionMap);
			qb.appendWhere(VehicleStatusTable.COL_ACCOUNT + "= ");
			// appendWhereEscapeString quotes the account, so a name with quotes stays a literal.
			qb.appendWhereEscapeString(acct_name);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = VehicleStatusTable.COL_TIMESTAMP;
			} else {
				orderBy = sortOrder;
			}

			break;

		case CASE_STATUS_BY_ID:
			// id
			status_id = uri.getPathSegments().get(2); 
			
			acct_name = VehicleStatusTable.getURIAccountName(uri);	
			qb.setTables(VehicleStatusTable.TABLE_NAME);
			qb.setProjectionMap(sVehicleStatusProjectionMap);
			// status_id is all digits, enforced by the # pattern, which is why it needs no
			// escaping.
			qb.appendWhere(VehicleStatusTable.COL_ID + "=" + status_id);
			qb.appendWhere(" AND " + VehicleStatusTable.COL_ACCOUNT + "= ");
			qb.appendWhereEscapeString(acct_name);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = VehicleStatusTable.COL_TIMESTAMP;
			} else {
				orderBy = sortOrder;
			}

			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// The cursor observes its request URI, so notifyChange from insert, update or delete can
		// prompt its owner to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String where;
		String acct_name;
		
		switch (sUriMatcher.match(uri)) {
		case CASE_STATUS_TABLE:
			acct_name = VehicleStatusTable.getURIAccountName(uri);	
			
			where = VehicleStatusTable.COL_ACCOUNT + "= " + DatabaseUtils.sqlEscapeString(acct_name) + " "
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

			count = db.update(VehicleStatusTable.TABLE_NAME, values, where,
					selectionArgs);
			break;

		case CASE_STATUS_BY_ID:
			acct_name = VehicleStatusTable.getURIAccountName(uri);
			String status_id = uri.getPathSegments().get(2);
			
			where = VehicleStatusTable.COL_ID + "=" + status_id + " AND "
					+ VehicleStatusTable.COL_ACCOUNT + "= " + DatabaseUtils.sqlEscapeString(acct_name) + " "
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : "");

			count = db.update(VehicleStatusTable.TABLE_NAME, values, where,
					selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * A block that instantiates and sets static objects
	 */
	static {
		/*
		 * Creates and initializes the URI matcher
		 */
		// Create new instance
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Add a pattern that routes URIs terminated with "statuses" to a
		// STATUS_TABLE operation
		sUriMatcher.addURI(ACLiteContract.AUTHORITY, "*/statuses",
				CASE_STATUS_TABLE);

		// Add a pattern that routes URIs terminated with statuses plus an
		// integer to a status ID operation
		sUriMatcher.addURI(ACLiteContract.AUTHORITY, "*/statuses/#",
				CASE_STATUS_BY_ID);

		/*
		 * Creates and initializes a projection map that returns all columns
		 */

		// Creates a new projection map instance. The map returns a column name
		// given a string. The two are usually equal.
		sVehicleStatusProjectionMap = new HashMap<String, String>();

		// Each column maps to itself. altitude has no entry, so SQLiteQueryBuilder rejects a
		// projection that names it.
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_ANGLE,
				VehicleStatusTable.COL_ANGLE);
		
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_GPS,
				VehicleStatusTable.COL_GPS);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_ID,
				VehicleStatusTable.COL_ID);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_LAT,
				VehicleStatusTable.COL_LAT);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_LON,
				VehicleStatusTable.COL_LON);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_LOCATION,
				VehicleStatusTable.COL_LOCATION);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_STAT_ID,
				VehicleStatusTable.COL_STAT_ID);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_TIMESTAMP,
				VehicleStatusTable.COL_TIMESTAMP);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_NAME,
				VehicleStatusTable.COL_NAME);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_ACCOUNT,
				VehicleStatusTable.COL_ACCOUNT);

		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_VELOCITY,
				VehicleStatusTable.COL_VELOCITY);
		
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_SHOW,
				VehicleStatusTable.COL_SHOW);
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_TYPE,
				VehicleStatusTable.COL_TYPE);
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_DRIVER_NAME,
				VehicleStatusTable.COL_DRIVER_NAME);
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_IGNITION,
				VehicleStatusTable.COL_IGNITION);
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_LOGIN_METHOD,
				VehicleStatusTable.COL_LOGIN_METHOD);
		sVehicleStatusProjectionMap.put(VehicleStatusTable.COL_TEL_NUMBER,
				VehicleStatusTable.COL_TEL_NUMBER);
		

	}

}
