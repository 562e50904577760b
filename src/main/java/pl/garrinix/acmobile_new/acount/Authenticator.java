/*
 * Answers the account manager's calls for this app's account type. Adding an account returns an
 * intent to LoginActivity rather than an account; that screen makes the account. A token request
 * logs in again with the account's stored password and company, with the user split back out of
 * the user@company name. On refusal it returns the same login intent with user and company filled
 * in. Calls for other operations return null or false, or throw.
 */
package pl.garrinix.acmobile_new.acount;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.garrinix.acmobile_new.ACLiteConst;
import pl.garrinix.acmobile_new.NetworkUtilities;

/**
 * Authenticator of the pl.garrinix.ac2.acount account type. New accounts and refused logins go to
 * LoginActivity; a session token comes from logging in again with the stored SHA-1 password hash.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        final Bundle bundle = new Bundle();
        // The bundle holds only an intent; the account manager starts it, and the account exists
        // only after LoginActivity succeeds.
        bundle.putParcelable(AccountManager.KEY_INTENT, loginIntent(response, authTokenType));
        return bundle;
    }

    /**
     * Shared by addAccount and getAuthToken; the token type and the account manager's response
     * travel to LoginActivity as extras.
     */
    private Intent loginIntent(AccountAuthenticatorResponse response, String authTokenType) {
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(ACLiteConst.PARAM_AUTHTOKEN_TYPE, authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        final Bundle result = new Bundle();
        // Any other token type, or null, gets an error bundle with no token and no intent.
        if (!ACLiteConst.AUTHTOKEN_TYPE.equals(authTokenType)) {
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        final AccountManager am = AccountManager.get(mContext);
        final String password = am.getPassword(account);
        final String company = am.getUserData(account, LoginActivity.PARAM_COMPANY);
        // The account is named user@company.
        final String user = account.name.substring(0, account.name.length() - company.length() - 1);
        if (password != null) {
            // The stored password value is sent for a fresh login on every token request; no token
            // is cached here. A null result falls through to the login intent, as a missing
            // password does.
            final String authToken = NetworkUtilities.authenticate(user, company, password, null, null);
            if (authToken != null) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACLiteConst.ACCOUNT_TYPE);
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return result;
            }
        }
        // Refused: the user types the password again.
        final Intent intent = loginIntent(response, authTokenType);
        // User and company go along so the login screen is tied to this account; the result
        // carries an intent in place of a token.
        intent.putExtra(LoginActivity.PARAM_USERNAME, user);
        intent.putExtra(LoginActivity.PARAM_COMPANY, company);
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Reports false whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return null;
    }
}
