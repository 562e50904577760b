/*
 * Shared string keys for the account type, auth-token type, preferences file and token-type
 * parameter.
 */
package pl.garrinix.acmobile_new;

public class ACLiteConst {
	public static final String ACCOUNT_TYPE = "pl.garrinix.ac2.acount";
	public static final String AUTHTOKEN_TYPE = "AC2_TOKEN";
	public static final String PREFS_FILE_KEY = "ac2mobile_prefs";
	
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
}
