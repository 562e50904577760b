/*
 * Vehicle entry from the server list: id, name and type code.
 */
package pl.garrinix.acmobile_new.model;

public class VehicleObj {
	public int id;
	public String name;
	public int type;
	
}
