/*
 * Keeps the list of device accounts of the app's account type, picks a current account and turns
 * provider synchronisation on or off for it. init registers the helper with AccountManager and
 * opens the add-account flow when there are no accounts. Later changes arrive in
 * onAccountsUpdated, which rebuilds the list, keeps or replaces the current account and moves
 * synchronisation to it. The mIsSyncing flag links startSync, stopSync and that callback, and
 * destroy must be called to unregister.
 */
package pl.garrinix.acmobile_new.acount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Klasa pomocnicza do obsługi kont
 */
public class AccountsHelper implements OnAccountsUpdateListener {
    /**
     * AccountManager
     */
    public AccountManager am;

    /**
     * Bieżące konto
     */
    public Account mAccount;

    /**
     * Wszystkie konta
     */
    private ArrayList<Account> mAccounts;

    /**
     * Czy synchronizacja jest włączona
     */
    private boolean mIsSyncing;

    /**
     * Listerner do komunikacji z aktywnością
     */
    AcountChangedListener mListener;

    /**
     * Zmiana aktywnego konta
     *
     * @param accountName Nazwa konta
     */
    public void changeAccount(String accountName) {

        // Sync is turned off for the old account before the switch, so the previous account does
        // not keep syncing.
        stopSync();

        mAccount = null;

        // There is no break, so if names repeat the last match wins, and an unknown name leaves
        // mAccount null.
        for (Account a : mAccounts) {
            if (a.name.equals(accountName) && a.type.equals("pl.garrinix.ac2.acount")) {
                mAccount = a;
            }
        }

        // This runs even when nothing matched, which leaves mIsSyncing true with no account.
        // onAccountsUpdated then starts sync once an account appears.
        startSync();

        if (mListener != null) {
            mListener.OnAccountChanged(mAccount);
        }
    }

    /**
     * Ustawienie listenera dla aktywności
     *
     * @param listener Listener
     */
    public void setAccountListener(AcountChangedListener listener) {
        mListener = listener;
    }

    /**
     * Wyświetlenie okna dodawania nowego konta
     *
     * @param activity Aktywność, z której wywołuemy okno
     */
    public void addAcountDialog(Activity activity) {
        am = AccountManager.get(activity);
        am.addAccount("pl.garrinix.ac2.acount", "AC2_TOKEN", null, null, activity,
                null, null);
    }

    /**
     * Inicjalizacja obiektu
     *
     * @param activity
     */
    private void init(Activity activity) {
        mIsSyncing = false;
        am = AccountManager.get(activity);
        // Because updateImmediately is set, onAccountsUpdated is also delivered once with the
        // current accounts.
        am.addOnAccountsUpdatedListener(this, null, true);
        Account[] acounts = am.getAccountsByType("pl.garrinix.ac2.acount");
        mAccounts = new ArrayList<Account>();
        // With no accounts the list stays empty and the user is sent to the add-account flow. The
        // new account reaches the helper later through onAccountsUpdated.
        if (acounts.length == 0) {
            addAcountDialog(activity);
        } else {
            for (Account a : acounts) {
                mAccounts.add(a);
            }
        }
    }

    /**
     * Niszczenie informacji i odpinanie AccountManagera
     *
     * @param activity Aktywność, która wywołuje ;-)
     */
    public void destroy(Activity activity) {
        AccountManager am = AccountManager.get(activity);
        am.removeOnAccountsUpdatedListener(this);
    }

    /**
     * Konstruktor domyślny
     *
     * @param activity Kontekst
     */
    public AccountsHelper(Activity activity) {
        init(activity);
        if (mAccounts.size() > 0) {
            mAccount = mAccounts.get(0);
        }
    }

    /**
     * Konstruktor
     *
     * @param activity    Kontekst
     * @param accountName Nazwa konta
     */
    public AccountsHelper(Activity activity, String accountName) {
        init(activity);

        // Only the name is compared, because init already kept only accounts of the app's type.
        for (Account a : mAccounts) {
            if (a.name.equals(accountName)) {
                mAccount = a;
            }
        }

        // If account is not set - use first... 
        if (mAccount == null && mAccounts.size() > 0) {
            mAccount = mAccounts.get(0);
        }
    }

    /**
     * Liczba kont
     *
     * @return Liczba kont
     */
    public int numAccounts() {
        return mAccounts.size();
    }

    /**
     * Włączenie synchronizacji dla bieżącego konta
     */
    public void startSync() {

        // The flag is set before the null check, so sync starts as soon as onAccountsUpdated
        // supplies an account.
        mIsSyncing = true;
        if (mAccount == null) {
            return;
        }

        Bundle bundle = new Bundle();

        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        ContentResolver.requestSync(mAccount, "pl.garrinix.acmobile_new.provider", bundle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // The poll frequency is in seconds, so the provider is asked to sync every 30 seconds.
            ContentResolver.addPeriodicSync(mAccount, "pl.garrinix.acmobile_new.provider",
                    new Bundle(), 30);
        } else {
            ContentResolver.requestSync(mAccount, "pl.garrinix.acmobile_new.provider", new Bundle());
        }

        ContentResolver.setSyncAutomatically(mAccount, "pl.garrinix.acmobile_new.provider", true);
    }

    /**
     * Wyłączenie synchronizacji dla bieżącego konta
     */
    public void stopSync() {

        mIsSyncing = false;
        if (mAccount == null) {
            return;
        }

        ContentResolver.setSyncAutomatically(mAccount, "pl.garrinix.acmobile_new.provider", false);
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {

        // "none@none" marks that no account was current, which forces the first account to be
        // chosen below.
        String prevAccountName;
        if (mAccount != null) {
            prevAccountName = mAccount.name;
        } else {
            prevAccountName = "none@none";
        }

        Account newAccount = null;

        mAccounts.clear();

        for (Account a : accounts) {
            if (a.type.equals("pl.garrinix.ac2.acount")) {
                mAccounts.add(a);
                if (a.name.equals(prevAccountName)) {
                    newAccount = a;
                }
            }
        }

        // For example, if the current "a@x" is removed and the new list is [b@y], no name matches
        // and b@y becomes current. An empty list leaves newAccount null.
        if ((prevAccountName.equals("none@none") || newAccount == null) && mAccounts.size() > 0) {
            newAccount = mAccounts.get(0);
        }


        // While syncing, sync is moved from the old account to the new one; otherwise only the
        // reference changes.
        if (mIsSyncing) {
            stopSync();
            mAccount = newAccount;
            if (newAccount != null) {
                startSync();
            }
        } else {
            mAccount = newAccount;
        }

        if (mListener != null) {
            mListener.OnAccountListChanged(mAccounts);

            // The list callback always fires. The account callback fires only when the current
            // name changed or there is no account, for example OnAccountChanged(null) after the
            // last account is deleted.
            if (prevAccountName == null || mAccount == null || !prevAccountName.equals(mAccount.name)) {
                mListener.OnAccountChanged(mAccount);
            }
        }
    }

    /**
     * The account passed to OnAccountChanged may be null when no account is available.
     */
    public interface AcountChangedListener {
        public void OnAccountChanged(Account account);
        public void OnAccountListChanged(ArrayList<Account> accounts);
    }
}
