/*
 * Authenticator screen where the user signs in with company, user name and password, after which
 * an account of the app's type is created or updated in AccountManager. onCreate reads the intent
 * extras to decide between adding a new account and confirming an existing one. onButtonClick
 * hashes the password and starts authentication on a background thread behind a progress dialog.
 * onAuthenticationResult closes the dialog and either shows the server error or calls finishLogin
 * or finishConfirmCredentials, which store the credentials, return the result bundle and close the
 * activity.
 */
package pl.garrinix.acmobile_new.acount;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.garrinix.acmobile_new.AC2ServerError;
import pl.garrinix.acmobile_new.ACLiteConst;
import pl.garrinix.acmobile_new.NetworkUtilities;
import pl.garrinix.acmobile_new.R;

/**
 * Aktywność logowania
 */
public class LoginActivity extends AccountAuthenticatorActivity implements TextWatcher {

    /**
     * Parametr nazwy firmy
     */
    public static final String PARAM_COMPANY = "company";

    /**
     * Parametr nazwy użytkownika
     */
    public static final String PARAM_USERNAME = "username";

    /**
     * Parametr hasła
     */
    public static final String PARAM_PASSWORD = "password";

    /**
     * Parametr potwierdzenia danych uwierzytelniających
     */
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    /**
     * Pole tekstowe nazwy firmy
     */
    EditText clientEdit;

    /**
     * Pole tekstowe nazwy użytkownika
     */
    EditText userEdit;

    /**
     * Pole tekstowe hasła
     */
    EditText passwordEdit;

    /**
     * Przycisk do logowania
     */
    Button loninButton;

    boolean mIsBound;
    Messenger mService = null;

    /**
     * AccountManager
     */
    private AccountManager mAccountManager;

    /**
     * Wątek, który wykonuje logowanie
     */
    private Thread mAuthThread;

    /**
     * This is the token type requested by the caller, and finishLogin includes the token only when
     * it equals "AC2_TOKEN".
     */
    private String mAuthtokenType;
    private boolean mConfirmCredentials = false;
    private final Handler mHandler = new Handler();
    private String mCompany;
    /**
     * After onButtonClick this holds the SHA-1 hex digest, not the typed password.
     */
    private String mPassword;
    private boolean mRequestNewAccount = false;
    private String mUsername;
    private TextView mMessage;
    private ColorStateList colors;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.mAccountManager = AccountManager.get(this);

        final Intent intent = getIntent();

        mUsername = intent.getStringExtra(PARAM_USERNAME);
        mCompany = intent.getStringExtra(PARAM_COMPANY);
        mAuthtokenType = intent.getStringExtra(ACLiteConst.PARAM_AUTHTOKEN_TYPE);

        // A missing user name means a new account is being added; otherwise the existing account's
        // details are prefilled.
        mRequestNewAccount = mUsername == null;
        mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS, false);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);

        clientEdit = (EditText) findViewById(R.id.edit_client);
        userEdit = (EditText) findViewById(R.id.edit_user);
        passwordEdit = (EditText) findViewById(R.id.edit_password);

        clientEdit.addTextChangedListener(this);
        userEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);

        loninButton = (Button) findViewById(R.id.login_button);

        // When confirming credentials, the company and user fields are locked, so only the
        // password can change and the account name stays the same.
        if (mConfirmCredentials) {
            clientEdit.setEnabled(false);
            userEdit.setEnabled(false);
        }

        mMessage = (TextView) findViewById(R.id.message);
        // mPassword is still null here, so an existing user sees the password-missing text and a
        // new user sees the new-account text.
        mMessage.setText(getMessage());

        //remebering text colors
        colors = mMessage.getTextColors();

        clientEdit.setText(mCompany);
        userEdit.setText(mUsername);

        chechFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_help_only, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* process proper menu item */
        boolean res = true;
        switch (item.getItemId()) {
            case R.id.menu_help:
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_help_url)));
                startActivity(helpIntent);
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    /**
     * Sprawdzenie pól logowania
     */
    private void chechFields() {
        // All three fields must be non-empty, and afterTextChanged calls this on every edit of any
        // of them.
        if (TextUtils.isEmpty(userEdit.getText().toString()) ||
                TextUtils.isEmpty(clientEdit.getText().toString()) ||
                TextUtils.isEmpty(passwordEdit.getText().toString())) {
            loninButton.setEnabled(false);
        } else {
            loninButton.setEnabled(true);
        }
    }

    /**
     * Pobranie informacji o stanie
     *
     * @return
     */
    private CharSequence getMessage() {
        if (TextUtils.isEmpty(mUsername)) {
            return getText(R.string.login_activity_newaccount_text);
        }
        // Returns null once a password is known, which clears the message text.
        return TextUtils.isEmpty(mPassword) ? getText(R.string.login_activity_loginfail_text_pwmissing) : null;
    }

    /**
     * Tworzy okno dialogowe
     *
     * @param id Identyfikator okna
     * @return Okno dialogowe
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id yields this progress dialog, and showProgress and hideProgress both use
        // id 0.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancelling interrupts the running authentication and closes the activity. Before
                // any attempt has started, the dialog just closes.
                if (mAuthThread != null) {
                    mAuthThread.interrupt();
                    finish();
                }
            }
        });
        return dialog;
    }

    /**
     * Zdarzenie kliknięcie przycisku Zaloguj
     *
     * @param v PRzycisk
     */
    public void onButtonClick(View v) {

        // Only a new account takes the name and company from the fields; otherwise the values from
        // the intent are kept.
        if (mRequestNewAccount) {
            mUsername = userEdit.getText().toString();
            mCompany = clientEdit.getText().toString();
        }

        final String pass = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(pass)) {
            mMessage.setTextColor(colors);
            mMessage.setText(getMessage());
        } else {
            showProgress();
            try {
                MessageDigest digest;

                digest = MessageDigest.getInstance("SHA-1");
                digest.reset();
                digest.update(pass.getBytes("utf-8"));

                // Signum 1 keeps the number positive, and toString(16) drops leading zeros, so the
                // string can be shorter than 40 digits.
                mPassword = new BigInteger(1, digest.digest()).toString(16);
                // Left-pads to 40 hex digits. A 38-digit result gets 40 zeros in front, making 78
                // characters, and substring(38) keeps the last 40: two zeros plus the digest.
                mPassword = ("0000000000000000000000000000000000000000" + mPassword).substring(mPassword.length());
            } catch (NoSuchAlgorithmException e) {

                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
            }

            // The hashed value is sent, not the typed text. The returned thread is kept so the
            // cancel listener can interrupt it.
            mAuthThread = NetworkUtilities.attemptAuth(mUsername, mCompany, mPassword, mHandler, this);
        }
    }

    /**
     * Login zakończony pomyślnie - tworzenie konta i przekazanie auth-tokena
     *
     * @param authtoken Token autoryzacji
     */
    protected void finishLogin(String authtoken) {
        // The account name joins user name and company, so "u" and "c" give "u@c". The same rule
        // is used in finishConfirmCredentials to find the account again.
        final Account account = new Account(mUsername + "@" + mCompany, "pl.garrinix.ac2.acount");

        if (mRequestNewAccount) {
            // A new account stores the hash as its password and the company as user data, and gets
            // automatic sync for the app's provider.
            mAccountManager.addAccountExplicitly(account, mPassword, null);
            mAccountManager.setUserData(account, PARAM_COMPANY, mCompany);
            ContentResolver.setSyncAutomatically(account, "pl.garrinix.acmobile_new.provider", true);
        } else {
            mAccountManager.setPassword(account, mPassword);
        }

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "pl.garrinix.ac2.acount");
        if (mAuthtokenType != null &&
                mAuthtokenType.equals("AC2_TOKEN")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);
        }

        // The bundle reaches the AccountManager caller when the activity finishes, and setResult
        // serves callers that started the activity directly.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Zakończenie potwierdzania danych uwierzytelniania - ustawienie hasła i auth-tokena
     *
     * @param authToken Token autoryzacji
     */
    protected void finishConfirmCredentials(String authToken) {

        final Account account = new Account(mUsername + "@" + mCompany, "pl.garrinix.ac2.acount");
        mAccountManager.setPassword(account, mPassword);
        final Intent intent = new Intent();
        // Confirmation reports success through KEY_BOOLEAN_RESULT and always includes the token,
        // whatever token type was requested.
        intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, true);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onAuthenticationResult(final String param, final AC2ServerError error) {

        hideProgress();

        // Success needs a non-null token and an OK error object. error is also read in the failure
        // branch, so it must never be null.
        if (param != null && error.isOK()) {
            if (!mConfirmCredentials) {

                finishLogin(param);

            } else {
                finishConfirmCredentials(param);
            }
        } else {
            // Wyświetlenie błędu
            mMessage.setText(error.errorDescription());
            // The red colour stays until onButtonClick hits its missing-field branch, which
            // restores the saved colours.
            mMessage.setTextColor(Color.RED);
        }
    }

    /**
     * Pokazanie okna informacyjnego o trwającej autoryzacji
     */
    protected void showProgress() {
        showDialog(0);
    }

    /**
     * Schowanie kina informacyjnego
     */
    protected void hideProgress() {
        // This must follow showProgress, since dismissing a dialog id that was never shown throws.
        dismissDialog(0);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
        chechFields();
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }
}
