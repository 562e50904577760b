/*
 * Bound service for the account manager: onCreate builds one Authenticator for the service's
 * lifetime, and every onBind returns that authenticator's binder.
 */
package pl.garrinix.acmobile_new.acount;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the authenticator of the pl.garrinix.ac2.acount account type.
 */
public class AuthenticationService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
