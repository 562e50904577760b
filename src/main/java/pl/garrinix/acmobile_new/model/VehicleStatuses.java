/*
 * Carries one vehicle's latest status and picks drawable resources from it. The map foreground
 * icon comes from mapIconTabFG, indexed by the type code, and codes of 8 or more fall back to
 * index 0. The map and list backgrounds use the same precedence: green when speed is above zero,
 * yellow when ignition is known to be true, gray otherwise.
 */
package pl.garrinix.acmobile_new.model;

import android.net.Uri;

import pl.garrinix.acmobile_new.R;

public class VehicleStatuses {

	public String name;
	public int id;
	public double lon;
	public double lat;
	public short angle;
	public int type;
	public short vehocity;
	public short gps;
	public static final int listIconGo = R.drawable.ic_list_bg_green;
	public static final int listIconIgnition = R.drawable.ic_list_bg_yelow;
	public static final int listIconStop = R.drawable.ic_list_bg_gray;
	private static final int NUM_TYPES = 8;
	private static final int TYPE_UNKNOWN = 0;
	public static final int[] mapIconTabFG = { R.drawable.map_others,
			R.drawable.map_veh, R.drawable.map_hum, R.drawable.map_trailer,
			R.drawable.map_pack, R.drawable.map_boat, R.drawable.map_plane,
			R.drawable.map_truck };

	public int stat_id;
	public String location;
	public long ts;
	public Boolean ignition;
	public String driver_name;
	public Integer login_method;
	public String tel_number;

	public int getMapIconResourceFG() {
		return getMapIcon(type);
	}

	
	
	/**
	 * Example: type 3 gives mapIconTabFG[3], which is map_trailer; type 9 is not below 8, so it
	 * becomes 0 and gives map_others. Negative codes are not remapped.
	 */
	public static int getMapIcon(int type) {
		if (!(type < NUM_TYPES))
			type = TYPE_UNKNOWN;
		return mapIconTabFG[type];
	}

	/**
	 * A null ignition counts as off, so a stopped vehicle with unknown ignition gets the gray
	 * background.
	 */
	public int getMapIconResourceBG() {
		int idx;
		if (vehocity > 0)
			idx = R.drawable.ic_map_bg_green;
		else if (ignition!=null && ignition == true)
			idx = R.drawable.ic_map_bg_stop_yelow;
		else
			idx = R.drawable.ic_map_bg_stop_gray;

		return idx;
	}

	/**
	 * Static so list code can pick a background from raw speed and ignition values without
	 * building an instance; a null ign counts as off.
	 */
	public static int calcListIconBGResource(int velocity, Boolean ign) {
		int idx;
		if (velocity > 0)
			idx = listIconGo;
		else if (ign!=null && ign == true)
			idx = listIconIgnition;
		else
			idx = listIconStop;

		return idx;

	}

	public VehicleStatuses(int id, String name, double lon, double lat,
			short vel, int type, Boolean ignition, short angle) {
		super();
		this.type = type;
		this.id = id;
		this.name = name;
		this.lon = lon;
		this.lat = lat;
		this.angle = angle;
		this.vehocity = vel;
		this.ignition = ignition;
	}

	public VehicleStatuses() {
	}


	public Uri uri;

	/**
	 * Overloads Object.equals rather than overriding it, so collections and equals(Object) calls
	 * don't use it. The three ignition clauses make two nulls equal and one null unequal, and
	 * otherwise compare the Boolean values. A null vs or a null this.name throws.
	 */
	public boolean equals(VehicleStatuses vs) {
		return vs.id == this.id
				&& this.name.equals(vs.name)
				&& vs.lon == this.lon
				&& vs.lat == this.lat
				&& vs.angle == this.angle
				&& vs.vehocity == this.vehocity
				&& vs.type == this.type
				&& (vs.ignition != null || this.ignition == null)
				&& (vs.ignition == null || this.ignition != null)
				&& (vs.ignition == null || this.ignition == null || vs.ignition.equals(this.ignition));

	}

}
