/*
 * Mutable data holder with public fields only; no behaviour or validation.
 */
package pl.garrinix.acmobile_new.model;

public class HistoryRecord {
	public long ts;
	public double lon;
	public double lat;
	public short sp;
}
