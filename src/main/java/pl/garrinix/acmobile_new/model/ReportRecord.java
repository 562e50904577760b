/*
 * Public-field data holder; STOP and DRIVE are int constants 0 and 1.
 */
package pl.garrinix.acmobile_new.model;

public class ReportRecord {
	public long tsStart;
	public long tsEnd;
	public String det;
	public int type;
	public static final int STOP = 0;
	public static final int DRIVE = 1;
	public int dis;
}
