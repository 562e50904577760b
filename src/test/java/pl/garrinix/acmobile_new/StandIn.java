/*
 * Starts the external FleetServer once per JVM on an XML data file that each test rewrites, and
 * replays what Android's account and sync managers would do by calling the Authenticator and
 * ACLiteSyncAdapter directly. Tests call serve, account, login and sync in that order: login needs
 * the server up and the account present, and sync runs after the token is stored. The
 * "fleet.server" system property marks the server as running, so later serve calls only rewrite
 * the file. idleUntil bridges background work and Robolectric's main looper.
 */
package pl.garrinix.acmobile_new;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import pl.garrinix.acmobile_new.acount.Authenticator;
import pl.garrinix.acmobile_new.acount.LoginActivity;
import pl.garrinix.acmobile_new.provider.ACLiteSyncAdapter;

/**
 * Test helper: the stand-in server from stubs/server on the loopback port that ac2.url names, on
 * data the tests write, and the parts of Android's account and sync managers that Robolectric
 * lacks (calling the authenticator and the sync adapter).
 */
public final class StandIn {
    /** SHA-1 hex of "secret". */
    public static final String SECRET_SHA1 = "e53e230f35ee1f058832fec639bce320e95a6ebf";

    /** Company acme: jan may request statuses, ola may not; Van 7 moves with a driver, Boat 9 stands. */
    public static final String ACME = "<company name='acme'>"
            + "<user name='jan' sha1='" + SECRET_SHA1 + "' statusRequest='true'/>"
            + "<user name='ola' sha1='" + SECRET_SHA1 + "' statusRequest='false'/>"
            + "<vehicle id='7' name='Van 7' type='1'>"
            + "<status id='700' ts='1000' gps='1' l='old' a='0' v='0' lon='20' lat='52' ign='false' dn='' dlm='' dpn=''/>"
            + "<status id='701' ts='5000' gps='21' l='Warszawa' a='90' v='48' lon='21.0122' lat='52.2297' ign='true'"
            + " dn='Jan Kowalski' dlm='1' dpn='600 100 200'/>"
            + "<point ts='100000' lon='20.98' lat='52.21' sp='0'/><point ts='160000' lon='20.99' lat='52.215' sp='35'/>"
            + "<point ts='220000' lon='21.00' lat='52.22' sp='52'/><point ts='900000' lon='21.01' lat='52.23' sp='10'/>"
            + "<trip start='86400000' stop='90000000' drive='false' det='Wola' dis='0'/>"
            + "<trip start='90000000' stop='93723000' drive='true' det='Wola - Centrum' dis='12500'/>"
            + "<trip start='180000000' stop='181000000' drive='true' det='Centrum - Praga' dis='3000'/>"
            + "</vehicle>"
            + "<vehicle id='9' name='Boat 9' type='5'>"
            + "<status id='901' ts='4000' gps='5' l='Gdansk' a='0' v='0' lon='18.6466' lat='54.352' ign='' dn='' dlm='' dpn=''/>"
            + "</vehicle></company>";

    /**
     * Only static members; no instances.
     */
    private StandIn() {
    }

    /** Writes the server's data and starts the server once per test run. */
    public static void serve(String companies) throws Exception {
        // The path is relative to the working directory, as is the log file below.
        File data = new File("target/fleet-data.xml");
        // The given company elements are wrapped in a single <data> root element.
        Files.writeString(data.toPath(), "<data>" + companies + "</data>");
        // The property is set only after the server accepts connections, so every serve after the
        // first returns here.
        if (System.getProperty("fleet.server") != null) {
            return;
        }
        // "ac2.port" must be set; a null element makes ProcessBuilder.start throw
        // NullPointerException.
        String port = System.getProperty("ac2.port");
        // Runs the server's source file directly with the JVM's own java launcher, passing the
        // port and the data file path; output goes to the log file.
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/FleetServer.java", port, data.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/fleet-server.log")).start();
        // Destroys the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls with a TCP connect every 100 ms. The first failure with i above 300 (the 302nd
        // attempt, roughly 30 s) rethrows. A successful socket is closed at once by
        // try-with-resources.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port))) {
                break;
            } catch (Exception e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("fleet.server", port);
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An account as LoginActivity leaves it: user@company, the SHA-1 hex, the company. */
    public static Account account(String user, String company) {
        // The name user@company forms the path segment of the provider URIs the tests use.
        Account account = new Account(user + "@" + company, ACLiteConst.ACCOUNT_TYPE);
        AccountManager am = AccountManager.get(app());
        // Every account gets the same password hash, which the ACME users carry in their sha1
        // attribute.
        am.addAccountExplicitly(account, SECRET_SHA1, null);
        am.setUserData(account, LoginActivity.PARAM_COMPANY, company);
        return account;
    }

    /** What AccountManager does for blockingGetAuthToken: asks the authenticator, keeps the token. */
    public static String login(Account account) {
        Bundle result = new Authenticator(app()).getAuthToken(null, account, ACLiteConst.AUTHTOKEN_TYPE, null);
        String token = result.getString(AccountManager.KEY_AUTHTOKEN);
        // Stores the token so later code reading it through AccountManager finds it, as
        // blockingGetAuthToken would leave it.
        AccountManager.get(app()).setAuthToken(account, ACLiteConst.AUTHTOKEN_TYPE, token);
        return token;
    }

    /** What the sync manager does: runs the sync adapter for the account. */
    public static SyncResult sync(Account account) {
        SyncResult result = new SyncResult();
        // The authority string must match the provider authority in the tests' content URIs; no
        // ContentProviderClient is passed.
        new ACLiteSyncAdapter(app(), true).onPerformSync(account, new Bundle(), "pl.garrinix.acmobile_new.provider", null, result);
        return result;
    }

    /** Runs the main looper until the condition holds, for work that ends on a background thread. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks the condition before each round, so a condition that already holds costs nothing.
        // Otherwise it does up to 400 rounds of a 25 ms sleep, letting background threads run,
        // followed by draining the main looper's posted work. That is about 10 s, after which it
        // returns without failing.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
