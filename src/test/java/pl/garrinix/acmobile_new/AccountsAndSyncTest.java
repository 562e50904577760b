package pl.garrinix.acmobile_new;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.garrinix.acmobile_new.acount.Authenticator;
import pl.garrinix.acmobile_new.acount.LoginActivity;
import pl.garrinix.acmobile_new.provider.ACLiteContract.VehicleStatusTable;

/** Adding an account, the session token, the sync and the provider. */
@RunWith(RobolectricTestRunner.class)
public class AccountsAndSyncTest {
    private AccountManager am;

    @Before
    public void setUp() throws Exception {
        StandIn.serve(StandIn.ACME);
        am = AccountManager.get(StandIn.app());
    }

    /**
     * Types company and user, checks that the button stays off until a password is typed, clicks,
     * and idles until the screen either finishes or colours its message red; it returns the screen
     * in either state.
     */
    private LoginActivity login(Intent intent, String company, String user, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Button button = (Button) activity.findViewById(R.id.login_button);
        ((EditText) activity.findViewById(R.id.edit_client)).setText(company);
        ((EditText) activity.findViewById(R.id.edit_user)).setText(user);
        assertFalse(button.isEnabled());
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        assertTrue(button.isEnabled());
        button.performClick();
        StandIn.idleUntil(() -> activity.isFinishing()
                || ((TextView) activity.findViewById(R.id.message)).getCurrentTextColor() == Color.RED);
        return activity;
    }

    @Test
    public void addAccountThroughLoginActivity() throws Exception {
        // Called with a null response and no options, as nothing waits on the result here.
        Bundle b = new Authenticator(StandIn.app()).addAccount(null, ACLiteConst.ACCOUNT_TYPE, ACLiteConst.AUTHTOKEN_TYPE, null, null);
        Intent intent = b.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // The wrong password leaves the screen open and creates no account, so the same intent can
        // be used again below.
        LoginActivity wrong = login(intent, "acme", "jan", "bad");
        assertFalse(wrong.isFinishing());
        assertEquals(wrong.getString(R.string.NO_CHECK_LOGIN_WRONG_PASSWORD),
                ((TextView) wrong.findViewById(R.id.message)).getText().toString());
        assertEquals(Color.RED, ((TextView) wrong.findViewById(R.id.message)).getCurrentTextColor());
        assertEquals(0, am.getAccountsByType(ACLiteConst.ACCOUNT_TYPE).length);

        // The account is named user@company, keeps the company as user data, and stores the SHA-1
        // hash in place of the typed password.
        assertTrue(login(intent, "acme", "jan", "secret").isFinishing());
        Account account = am.getAccountsByType(ACLiteConst.ACCOUNT_TYPE)[0];
        assertEquals("jan@acme", account.name);
        assertEquals("acme", am.getUserData(account, LoginActivity.PARAM_COMPANY));
        assertEquals(StandIn.SECRET_SHA1, am.getPassword(account));
    }

    @Test
    public void sessionTokenOrBackToLogin() throws Exception {
        Account account = StandIn.account("jan", "acme");
        assertNotNull(StandIn.login(account));

        Authenticator authenticator = new Authenticator(StandIn.app());
        assertNotNull(authenticator.getAuthToken(null, account, "OTHER", null).getString(AccountManager.KEY_ERROR_MESSAGE));

        am.setPassword(account, "0123");
        Intent intent = authenticator.getAuthToken(null, account, ACLiteConst.AUTHTOKEN_TYPE, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals("jan", intent.getStringExtra(LoginActivity.PARAM_USERNAME));
        assertEquals("acme", intent.getStringExtra(LoginActivity.PARAM_COMPANY));
        // The user types the password again; the account keeps its name and gets the new hash.
        assertTrue(login(intent, "ignored", "ignored", "secret").isFinishing());
        // The typed company and user are ignored when the intent names an account; only the
        // password hash changes.
        assertEquals(StandIn.SECRET_SHA1, am.getPassword(account));
        assertEquals(1, am.getAccountsByType(ACLiteConst.ACCOUNT_TYPE).length);

        // Confirming the credentials also sets the hash on user@company.
        am.setPassword(account, "0123");
        intent.putExtra(LoginActivity.PARAM_CONFIRMCREDENTIALS, true);
        assertTrue(login(intent, "acme", "jan", "secret").isFinishing());
        assertEquals(StandIn.SECRET_SHA1, am.getPassword(account));
    }

    /**
     * Column order matters: the test reads by index, 0 for _id through 6 for tel_number, and rows
     * sort by _id.
     */
    private Cursor rows(Account account) {
        return StandIn.app().getContentResolver().query(VehicleStatusTable.getURI(account.name),
                new String[] {"_id", "name", "location", "vehocity", "ignition", "driver_name", "tel_number"}, null, null, "_id");
    }

    @Test
    public void syncFillsTheProvider() throws Exception {
        Account jan = StandIn.account("jan", "acme");
        StandIn.login(jan);
        StandIn.sync(jan);

        Cursor c = rows(jan);
        // Two vehicles, 7 and 9, so sorting by _id puts 7 first.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(7, c.getInt(0));
        assertEquals("Warszawa", c.getString(2));
        assertEquals(48, c.getInt(3));
        assertEquals(1, c.getInt(4));
        assertEquals("Jan Kowalski", c.getString(5));
        c.moveToNext();
        assertEquals("Boat 9", c.getString(1));
        assertEquals(2, c.getInt(4));
        c.close();
        // The sync keeps a value under "statusTs" plus the account name in the app's preferences;
        // the served data makes it 5000.
        assertEquals(5000, StandIn.app().getSharedPreferences(ACLiteConst.PREFS_FILE_KEY, 0).getLong("statusTsjan@acme", 0));

        // Boat 9 is gone from the server: the next sync deletes it.
        StandIn.serve(StandIn.ACME.replaceAll("<vehicle id='9'.*?</vehicle>", ""));
        // The non-greedy pattern removes only vehicle 9's element, up to its first closing tag.
        StandIn.sync(jan);
        c = rows(jan);
        assertEquals(1, c.getCount());
        c.close();

        // An invalid session invalidates the token.
        am.setAuthToken(jan, ACLiteConst.AUTHTOKEN_TYPE, "expired");
        // A token the server no longer accepts counts as one auth exception and is cleared from
        // the account manager.
        assertEquals(1, StandIn.sync(jan).stats.numAuthExceptions);
        assertNull(am.peekAuthToken(jan, ACLiteConst.AUTHTOKEN_TYPE));
    }

    /**
     * The account in the URI decides which rows a call sees, whatever the values or the selection
     * say.
     */
    @Test
    public void providerStaysInsideTheAccount() {
        ContentResolver cr = StandIn.app().getContentResolver();
        Uri a = VehicleStatusTable.getURI("a@x");
        Uri b = VehicleStatusTable.getURI("b@x");
        for (Uri uri : new Uri[] {a, b}) {
            ContentValues v = new ContentValues();
            v.put("_id", 1);
            v.put("name", "car");
            v.put("account", "someone else");
            // Both rows get _id 1; the account value in the insert is overridden, as the read
            // below shows.
            cr.insert(uri, v);
        }
        ContentValues v = new ContentValues();
        v.put("name", "renamed");
        assertEquals(1, cr.update(ContentUris.withAppendedId(a, 1), v, null, null));
        // No row 2 exists for a, so the update touches nothing and returns 0.
        assertEquals(0, cr.update(ContentUris.withAppendedId(a, 2), v, null, null));
        Cursor c = cr.query(b, new String[] {"name", "account"}, null, null, null);
        c.moveToFirst();
        assertEquals("car", c.getString(0));
        assertEquals("b@x", c.getString(1));
        c.close();
        // On an id URI the extra selection cannot widen the result past that one row.
        c = cr.query(ContentUris.withAppendedId(a, 1), new String[] {"name"}, "1=1 OR 1=1", null, null);
        assertEquals(1, c.getCount());
        c.close();

        // The OR in the selection still deletes only a's row; b's row survives until its own id
        // delete.
        assertEquals(1, cr.delete(a, "name = ? OR 1=1", new String[] {"renamed"}));
        assertEquals(1, cr.delete(ContentUris.withAppendedId(b, 1), null, null));
        try {
            // A path the provider does not match throws IllegalArgumentException.
            cr.delete(Uri.parse("content://pl.garrinix.acmobile_new.provider/a@x/trips"), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
