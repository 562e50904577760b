/*
 * Declares no methods, so implementing it adds no obligations.
 */
package pl.garrinix.acmobile_new.abstractmap;

public interface IMapFactory {
	
}
