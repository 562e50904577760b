/*
 * Robolectric tests for the vehicle details screen. open() builds a logged-in, synced account,
 * starts VehicleInfo on one vehicle's provider URI and idles until the title names that vehicle;
 * it also keeps the last controller so tests can recreate the screen. Pages are found by their
 * location text, and menu actions are driven through the current page's fragment with fake menu
 * items. The last tests check icon choice, VehicleStatuses equality and the server error texts
 * without a screen.
 */
package pl.garrinix.acmobile_new;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.garrinix.acmobile_new.fragments.VehicleInfoFragment;
import pl.garrinix.acmobile_new.model.VehicleStatuses;

/** Vehicle details and the status request, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Provider URI of an account's status table, with the user filled in; the company is fixed.
     */
    static final String TABLE = "content://pl.garrinix.acmobile_new.provider/%s@acme/statuses";
    /** The last screen open() started. */
    private ActivityController<VehicleInfo> controller;

    private VehicleInfo open(String user, int vehId) throws Exception {
        // A fixed locale keeps the formatted numbers equal to the expected strings.
        Locale.setDefault(Locale.US);
        StandIn.serve(StandIn.ACME);
        Account account = StandIn.account(user, "acme");
        StandIn.login(account);
        StandIn.sync(account);
        controller = Robolectric.buildActivity(VehicleInfo.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TABLE, user) + "/" + vehId))).setup();
        VehicleInfo info = controller.get();
        // The screen fills asynchronously; the title ending in the vehicle id marks it as done.
        StandIn.idleUntil(() -> info.getTitle().toString().endsWith(" " + vehId));
        return info;
    }

    /** The pager's page whose location text is the given one. */
    private static View page(VehicleInfo info, String location) {
        // Only pages the pager has created are searched; null when none shows that location.
        ViewGroup pager = (ViewGroup) info.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (location.equals(text(page, R.id.veh_info_location_desc_val))) {
                return page;
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void onePagePerVehicleWithItsDetails() throws Exception {
        VehicleInfo info = open("jan", 7);
        assertEquals("Van 7", info.getTitle());
        View van = page(info, "Warszawa");
        // Position is written as degrees, minutes and seconds with hemisphere letters, longitude
        // first, ending in a space.
        assertEquals("21°0'43.92\"E 52°13'46.92\"N ", text(van, R.id.veh_info_location_val));
        assertEquals("48", text(van, R.id.veh_info_speed_val));
        assertEquals("E", text(van, R.id.veh_info_angle_val));
        assertEquals(info.getString(R.string.gps_stat_actual) + info.getString(R.string.gps_stat_3d), text(van, R.id.veh_info_gps_val));
        assertEquals("Jan Kowalski", text(van, R.id.driver_name));
        assertEquals(R.drawable.tacho, shadowOf(((android.widget.ImageView) van.findViewById(R.id.image_login_method)).getDrawable()).getCreatedFromResId());
        assertEquals("600 100 200", text(van, R.id.driver_tel));
        View call = van.findViewById(R.id.telButton);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        // The spaces of the shown number are dropped in the tel: URI.
        assertEquals("tel:600100200", shadowOf(info).getNextStartedActivity().getDataString());
        assertFalse(text(van, R.id.veh_info_time_val).isEmpty());

        View boat = page(info, "Gdansk");
        // A vehicle without a heading or driver phone gets an empty heading and hidden call and
        // icon views.
        assertEquals("", text(boat, R.id.veh_info_angle_val));
        assertEquals(View.GONE, boat.findViewById(R.id.telButton).getVisibility());
        assertEquals(View.GONE, boat.findViewById(R.id.image_login_method).getVisibility());

        VehicleInfoFragment fragment = MapTest.currentPage(info);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.veh_info_menu_navigate));
        assertEquals("google.navigation:///?ll=52.2297,21.0122", shadowOf(info).getNextStartedActivity().getDataString());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.veh_info_menu_help));
        // Help opens the URI kept in the veh_infi_help string.
        assertEquals(info.getString(R.string.veh_infi_help), shadowOf(info).getNextStartedActivity().getDataString());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.veh_info_menu_map));
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(ACLiteMap.class.getName(), map.getComponent().getClassName());
        // The map is opened on the same provider URI that named the vehicle.
        assertEquals(String.format(TABLE, "jan") + "/7", map.getDataString());
        Menu menu = new RoboMenu(info);
        fragment.onCreateOptionsMenu(menu, new MenuInflater(info));
        // The menu item with id 0 is the share item; its shadow exposes the intent the fragment
        // set.
        ShareActionProviderShadow share = Shadow.extract((ShareActionProvider) menu.findItem(0).getActionProvider());
        assertTrue(share.getShareIntent().getStringExtra(Intent.EXTRA_TEXT).contains("Van 7 Warszawa\n21°0'43.92\"E"));

        // Paging changes the title and the vehicle the buttons act on.
        ((ViewPager) info.findViewById(R.id.pager)).setCurrentItem(0);
        // Page 0 is the second vehicle here, so after paging the history button names vehicle 9.
        assertEquals("Boat 9", info.getTitle());
        info.onButtonClickHistory(null);
        Intent history = shadowOf(info).getNextStartedActivity();
        assertEquals(HistoryDateSelectActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(String.format(TABLE, "jan") + "/9", history.getDataString());
        info.onButtonClickTrip(null);
        assertEquals(ReportDateSelectActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesFollowTheIntentsAccount() throws Exception {
        // Before its first sync an account has no pages, and no title.
        StandIn.serve(StandIn.ACME);
        // Only the account exists; nothing has synced for it yet.
        StandIn.account("ola", "acme");
        VehicleInfo none = Robolectric.buildActivity(VehicleInfo.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TABLE, "ola") + "/3"))).setup().get();
        ViewPager pager = (ViewPager) none.findViewById(R.id.pager);
        // Idles until the pager has an adapter, so the count of 0 means an empty account rather
        // than a screen not yet loaded.
        StandIn.idleUntil(() -> pager.getAdapter() != null);
        assertEquals(0, pager.getAdapter().getCount());

        // A new intent for another account's vehicle shows that account's pages.
        ContentValues car = new ContentValues();
        // Inserted straight through the provider for the second account, with no sync.
        car.put("_id", 3);
        car.put("name", "Ola's car");
        StandIn.app().getContentResolver().insert(Uri.parse(String.format(TABLE, "ola")), car);
        VehicleInfo info = open("jan", 7);
        info.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(TABLE, "ola") + "/3")));
        // onNewIntent switches the pages to the new URI's account, so the title and the history
        // intent follow it.
        StandIn.idleUntil(() -> "Ola's car".equals(String.valueOf(info.getTitle())));
        assertEquals("Ola's car", info.getTitle());
        info.onButtonClickHistory(null);
        assertEquals(String.format(TABLE, "ola") + "/3", shadowOf(info).getNextStartedActivity().getDataString());
    }

    /**
     * Resets the dialog record, picks the status request on the current page, checks the
     * paid-request warning and presses the given button, idling the main looper after each step.
     */
    private void requestStatus(VehicleInfo info, int button) throws Exception {
        ShadowAlertDialog.reset();
        MapTest.currentPage(info).onOptionsItemSelected(new RoboMenuItem(R.id.veh_info_menu_status));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(info.getString(R.string.payment_warning), shadowOf(warning).getMessage());
        warning.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void statusRequestDoneOrRefused() throws Exception {
        VehicleInfo jan = open("jan", 7);
        requestStatus(jan, AlertDialog.BUTTON_NEGATIVE);
        // No opens no other dialog and shows no toast.
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ShadowAlertDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        requestStatus(jan, AlertDialog.BUTTON_POSITIVE);
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(jan.getString(R.string.stat_req_done_toast), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // open() below replaces controller, so the first screen's controller is kept for the turn
        // test.
        ActivityController<VehicleInfo> janScreen = controller;
        VehicleInfo ola = open("ola", 7);
        requestStatus(ola, AlertDialog.BUTTON_POSITIVE);
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(jan.getString(R.string.status_request_permission_erro_toast), ShadowToast.getTextOfLatestToast());

        // Turned while the warning shows, Yes still asks for the status.
        ShadowToast.reset();
        MapTest.currentPage(jan).onOptionsItemSelected(new RoboMenuItem(R.id.veh_info_menu_status));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The record is cleared after the warning shows, so the dialog found after recreate is the
        // one the new screen shows.
        ShadowAlertDialog.reset();
        janScreen.recreate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(jan.getString(R.string.stat_req_done_toast), ShadowToast.getTextOfLatestToast());

        // Turned while a refused request runs, the refusal still shows.
        ShadowToast.reset();
        // Background AsyncTask work waits in this executor until runAll, so the screen is
        // recreated while the request is still pending.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        requestStatus(ola, AlertDialog.BUTTON_POSITIVE);
        controller.recreate();
        background.runAll();
        StandIn.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The refusal toast still appears after the recreate, from the request that started before
        // it.
        assertEquals(jan.getString(R.string.status_request_permission_erro_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconsAndEquality() {
        // For the list background, a nonzero first argument gives green even with false; at zero,
        // true gives yellow and null gray.
        assertEquals(R.drawable.ic_list_bg_green, VehicleStatuses.calcListIconBGResource(5, false));
        assertEquals(R.drawable.ic_list_bg_yelow, VehicleStatuses.calcListIconBGResource(0, true));
        assertEquals(R.drawable.ic_list_bg_gray, VehicleStatuses.calcListIconBGResource(0, null));
        // Map icons: 7 maps to the truck, 8 to the catch-all.
        assertEquals(R.drawable.map_truck, VehicleStatuses.getMapIcon(7));
        assertEquals(R.drawable.map_others, VehicleStatuses.getMapIcon(8));
        VehicleStatuses moving = new VehicleStatuses(1, "a", 1, 2, (short) 5, 0, null, (short) 0);
        assertEquals(R.drawable.ic_map_bg_green, moving.getMapIconResourceBG());
        // Stopped, the map background follows the Boolean: true yellow, false gray.
        assertEquals(R.drawable.ic_map_bg_stop_yelow, new VehicleStatuses(1, "a", 1, 2, (short) 0, 0, true, (short) 0).getMapIconResourceBG());
        assertEquals(R.drawable.ic_map_bg_stop_gray, new VehicleStatuses(1, "a", 1, 2, (short) 0, 0, false, (short) 0).getMapIconResourceBG());

        assertTrue(moving.equals(new VehicleStatuses(1, "a", 1, 2, (short) 5, 0, null, (short) 0)));
        // Equality includes the Boolean: null differs from false and true from false, whichever
        // side calls equals.
        assertFalse(moving.equals(new VehicleStatuses(1, "a", 1, 2, (short) 5, 0, false, (short) 0)));
        assertFalse(new VehicleStatuses(1, "a", 1, 2, (short) 5, 0, true, (short) 0)
                .equals(new VehicleStatuses(1, "a", 1, 2, (short) 5, 0, false, (short) 0)));
        assertFalse(new VehicleStatuses(1, "a", 1, 2, (short) 5, 0, true, (short) 0).equals(moving));
    }

    @Test
    public void serverErrorTexts() {
        assertEquals(R.string.NO_CHECK_LOGIN_NO_CLIENT, new AC2ServerError(AC2ServerError.NO_CHECK_LOGIN_NO_CLIENT).errorDescription());
        // Codes without a constant here still map to their text; the session-invalid code has none
        // and falls back to UNKNOWN.
        assertEquals(R.string.PERMISSION_ACTION_DENIED, new AC2ServerError(0x0C010105).errorDescription());
        assertEquals(R.string.GHS_INVALID_DATE_RANGE, new AC2ServerError(AC2ServerError.GHS_INVALID_DATE_RANGE).errorDescription());
        assertEquals(R.string.UNKNOWN, new AC2ServerError(AC2ServerError.INVALIS_SESSION_ID).errorDescription());
        // Exceptions map by type: unknown host and timeout get their own texts, any other
        // IOException UNKNOWN.
        assertEquals(R.string.network_error, new AC2ServerError(new java.net.UnknownHostException()).errorDescription());
        assertEquals(R.string.network_timeout, new AC2ServerError(new SocketTimeoutException()).errorDescription());
        assertEquals(R.string.UNKNOWN, new AC2ServerError(new java.io.IOException()).errorDescription());
    }
}
