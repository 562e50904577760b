/*
 * Turns a numeric server result code, or a caught network exception, into a checked exception that
 * can say whether the call succeeded and map its code to an Android string resource id for
 * display. Callers build it from either a code or an exception, then call isOK or
 * errorDescription. The exception constructor stores a fallback message that errorDescription uses
 * only when the code is UNKNOWN.
 */
package pl.garrinix.acmobile_new;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class AC2ServerError extends Exception {
	public int errorCode;
	private static final long serialVersionUID = 12345666L;
	/**
	 * Resource id for UNKNOWN errors. It stays UNKNOWN (-1) unless the exception constructor
	 * recognised the cause, and -1 tells errorDescription to keep the generic text.
	 */
	private int mUnknownDescription = UNKNOWN;
	
	public final static int OK = 0;
	public final static int UNKNOWN = -1;
	public final static int PERMISSION_DENIED = 0x0C010102;
	public final static int PERMISSION_ACTION_DENIED = 0x0C010105;
	public final static int INVALIS_SESSION_ID = 0x0B010102;
	
	public final static int NO_CHECK_LOGIN_ERROR = 0x09010101;
	public final static int NO_CHECK_LOGIN_NO_USER = 0x09010102;
	public final static int NO_CHECK_LOGIN_WRONG_PASSWORD = 0x09010103;
	public final static int NO_CHECK_LOGIN_NO_CLIENTNAME = 0x09010105;
	public final static int NO_CHECK_LOGIN_NO_USERLOGIN = 0x09010106;
	public final static int NO_CHECK_LOGIN_NO_CLIENT = 0x09010107;
	public final static int NO_CHECK_LOGIN_CLIENT_DISABLED = 0x09010108;
	public final static int NO_CHECK_LOGIN_USER_DISABLED = 0x09010109;
	
	public final static int GHS_INVALID_DATE_RANGE = 0x0D010702;


	
	public final static int ERROR_NO_OBJECT_PERMISSION = 0x0D010603;

	public AC2ServerError(int errCode) {
		errorCode = errCode;
	}
	
	/**
	 * Always records UNKNOWN as the code. UnknownHostException and SocketTimeoutException pick a
	 * network-specific message, and any other exception keeps the generic one. The exception is
	 * not kept as the cause.
	 */
	public AC2ServerError(Exception e) {
		errorCode = UNKNOWN;
		if (e instanceof UnknownHostException) {
			mUnknownDescription = R.string.network_error;
		} else if (e instanceof SocketTimeoutException) {
			mUnknownDescription = R.string.network_timeout;
		}
	}

	public boolean isOK() {
		return (errorCode == OK);
	}
	
	/**
	 * Returns a resource id, not text, and starts from R.string.UNKNOWN, so codes with no case,
	 * such as INVALIS_SESSION_ID, get the generic message. Example: new AC2ServerError(new
	 * SocketTimeoutException()) has code -1 and fallback network_timeout, so it returns
	 * R.string.network_timeout.
	 */
	public int errorDescription() {
		int desc = R.string.UNKNOWN;
		switch (errorCode) {
		case AC2ServerError.OK:
			desc = R.string.OK;
			break;
		case AC2ServerError.UNKNOWN:
			if (mUnknownDescription != UNKNOWN) {
				desc = mUnknownDescription;
			}
			break;
		case AC2ServerError.PERMISSION_DENIED:
			desc = R.string.PERMISSION_DENIED;
			break;
		case AC2ServerError.PERMISSION_ACTION_DENIED:
			desc = R.string.PERMISSION_ACTION_DENIED;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_ERROR:
			desc = R.string.NO_CHECK_LOGIN_ERROR;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_NO_USER:
			desc = R.string.NO_CHECK_LOGIN_NO_USER;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_WRONG_PASSWORD:
			desc = R.string.NO_CHECK_LOGIN_WRONG_PASSWORD;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_NO_CLIENTNAME:
			desc = R.string.NO_CHECK_LOGIN_NO_CLIENTNAME;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_NO_USERLOGIN:
			desc = R.string.NO_CHECK_LOGIN_NO_USERLOGIN;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_NO_CLIENT:
			desc = R.string.NO_CHECK_LOGIN_NO_CLIENT;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_CLIENT_DISABLED:
			desc = R.string.NO_CHECK_LOGIN_CLIENT_DISABLED;
			break;
		case AC2ServerError.NO_CHECK_LOGIN_USER_DISABLED:
			desc = R.string.NO_CHECK_LOGIN_USER_DISABLED;
			break;
		case AC2ServerError.ERROR_NO_OBJECT_PERMISSION:
			desc = R.string.ERROR_NO_OBJECT_PERMISSION;
			break;
		case AC2ServerError.GHS_INVALID_DATE_RANGE:
			desc = R.string.GHS_INVALID_DATE_RANGE;
			break;
		}
		return desc;
	}
}
