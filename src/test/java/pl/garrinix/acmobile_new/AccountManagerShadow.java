/*
 * Registers the listener with Robolectric's shadow but with updateImmediately forced to false,
 * then, when an immediate update was asked for, posts that first call itself to the given handler
 * or to the main looper. The listener therefore sees no accounts until the test idles that looper.
 */
package pl.garrinix.acmobile_new;

import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Robolectric's own shadow calls a new listener at once, inside addOnAccountsUpdatedListener;
 * Android posts that first call to the handler (the main looper when none is given). This
 * host-side shadow posts it, as Android does.
 */
@Implements(AccountManager.class)
public class AccountManagerShadow extends ShadowAccountManager {

    @Implementation
    @Override
    protected void addOnAccountsUpdatedListener(final OnAccountsUpdateListener listener, Handler handler,
            boolean updateImmediately, String[] accountTypes) {
        super.addOnAccountsUpdatedListener(listener, handler, false, accountTypes);
        if (updateImmediately) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // The accounts are read when the posted call runs, so accounts added between
                    // registering and idling are included.
                    listener.onAccountsUpdated(AccountManager.get(RuntimeEnvironment.getApplication()).getAccounts());
                }
            });
        }
    }
}
