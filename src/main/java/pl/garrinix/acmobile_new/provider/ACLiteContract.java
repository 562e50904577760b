package pl.garrinix.acmobile_new.provider;

import android.net.Uri;

public final class ACLiteContract {

    /** The authority for the sync adapter's content provider */
    public static final String AUTHORITY = "pl.garrinix.acmobile_new.provider";

    
    
    /** Schema for the "statuses" table. */
    public static class VehicleStatusTable {
    	
        /** Table name */
        public static final String TABLE_NAME = "statuses";
        
        /** MIME type for lists of entries. */
        public static final String DIR_MIME = "vnd.android.cursor.dir/vnd.pl.garrinix.acmobile_new.provider.statuses";
        /** MIME type for individual entries. */
        public static final String MIME = "vnd.android.cursor.item/vnd.pl.garrinix.acmobile_new.provider.statuses";

        // Table columns
        public static final String COL_ID = "_id";
        public static final String COL_LOCATION = "location";
        public static final String COL_STAT_ID = "stat_id";
        public static final String COL_LAT = "lat";
        public static final String COL_LON = "lon";
        /**
         * The value is spelled vehocity, matching the VehicleStatuses field of that name.
         */
        public static final String COL_VELOCITY = "vehocity";
        public static final String COL_TIMESTAMP = "ts";
        public static final String COL_GPS = "gps";
        public static final String COL_NAME = "name";
        public static final String COL_ALTITUDE_ = "altitude";
        public static final String COL_ACCOUNT = "account";
        public static final String COL_SHOW ="show";
        public static final String COL_TYPE = "type";
        public static final String COL_IGNITION = "ignition";
        public static final String COL_DRIVER_NAME = "driver_name";
		public static final String COL_LOGIN_METHOD = "login_method";
        public static final String COL_TEL_NUMBER = "tel_number";

        public static final String COL_ANGLE = "angle";


        /** uri like: content://pl.garrinix.acmobile_new.provider/$account/statuses/ */
		public static Uri getURI(String account_name) {
			// The account name is concatenated as is, so a name containing '/' adds path segments
			// and the URI no longer fits the provider's patterns.
			return Uri.parse("content://pl.garrinix.acmobile_new.provider/" + account_name + "/statuses");
		}
		
		public static String getURIAccountName(Uri uri){
			return uri.getPathSegments().get(0);
		}
    }
}
