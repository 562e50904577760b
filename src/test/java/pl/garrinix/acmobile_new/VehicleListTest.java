/*
 * Drives the vehicle list activity under Robolectric and checks what it shows and which screens it
 * opens. Each test first prepares accounts or content-provider rows through StandIn. It then calls
 * launch, which builds ACLiteVehicleList and waits until the list adapter holds rows. The row and
 * text helpers then read freshly bound row views, and the started intents are read back from the
 * activity's shadow.
 */
package pl.garrinix.acmobile_new;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import pl.garrinix.acmobile_new.fragments.VehicleListFragment;
import pl.garrinix.acmobile_new.provider.ACLiteContract.VehicleStatusTable;

/** The launcher's vehicle list and its row actions. */
@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {
    /**
     * Set only by launch, so a test must call launch before it reads either field.
     */
    private ACLiteVehicleList activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        StandIn.serve(StandIn.ACME);
    }

    private void launch() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and fragments
        // exist when findViewById runs.
        ActivityController<ACLiteVehicleList> c = Robolectric.buildActivity(ACLiteVehicleList.class).setup();
        activity = c.get();
        list = (ListView) activity.findViewById(android.R.id.list);
        // Rows arrive after setup returns, so without this wait the adapter could still report no
        // rows.
        StandIn.idleUntil(() -> list.getAdapter().getCount() > 0);
    }

    private View row(int position) {
        // A null convertView makes the adapter build and bind a new view on each call. That view
        // is separate from the ones the ListView shows, and it reflects the adapter's data at that
        // position right now.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherWithNoAccountShowsTheAddButton() throws Exception {
        ACLiteVehicleList activity = Robolectric.buildActivity(ACLiteVehicleList.class).setup().get();
        // The condition never holds, so this only lets pending work run for as long as idleUntil
        // allows before the visibility checks.
        StandIn.idleUntil(() -> false);
        View add = activity.findViewById(R.id.add_accounts_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.accounts_spinner).getVisibility());
        // Robolectric's account-manager shadow adds one entry to this private list for each
        // addAccount call. The size is compared before and after the click, so only the growth
        // caused by the click counts.
        List<?> asked = ReflectionHelpers.getField(shadowOf(AccountManager.get(activity)), "addAccountOptionsList");
        int before = asked.size();
        add.performClick();
        assertEquals(before + 1, asked.size());

        // Show all and the map screen have no account to show yet.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(ACLiteVehicleList.MENU_ZOOM_ALL)));
        // getNextStartedActivity takes the next recorded intent, so null means the menu item
        // started no screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No assertion follows: the map screen with no account only has to get through setup
        // without throwing.
        Robolectric.buildActivity(ACLiteMap.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(MapTest.TABLE))).setup();
    }

    @Test
    public void listSortedByNameWithIconsAndFilter() throws Exception {
        Account jan = StandIn.account("jan", "acme");
        StandIn.login(jan);
        StandIn.sync(jan);
        launch();

        // The sync yields two vehicles, and by name Boat 9 sorts before Van 7, so Boat 9 is row 0.
        assertEquals(2, list.getAdapter().getCount());
        View boat = row(0);
        assertEquals("Boat 9", text(boat, R.id.veh_list_item_name));
        assertEquals("Gdansk", text(boat, R.id.veh_list_item_location));
        // getCreatedFromResId gives the drawable resource an image was loaded from, so these
        // compare resource ids, not pixels. The background is gray for Boat 9 and green for Van 7.
        assertEquals(R.drawable.ic_list_bg_gray, shadowOf(((ImageView) boat.findViewById(R.id.veh_list_item_icon_bg)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.map_boat, shadowOf(((ImageView) boat.findViewById(R.id.veh_list_item_icon_fg)).getDrawable()).getCreatedFromResId());
        View van = row(1);
        assertEquals("Van 7", text(van, R.id.veh_list_item_name));
        assertEquals(R.drawable.ic_list_bg_green, shadowOf(((ImageView) van.findViewById(R.id.veh_list_item_icon_bg)).getDrawable()).getCreatedFromResId());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The search action view belongs to the menu item with id 0.
        SearchView search = (SearchView) menu.findItem(0).getActionView();
        // Passing false changes the query text without submitting it. The lowercase "van" still
        // has to match "Van 7".
        search.setQuery("van", false);
        StandIn.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Van 7", text(row(0), R.id.veh_list_item_name));
        // Clearing the query must bring both rows back.
        search.setQuery("", false);
        StandIn.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void severalAccountsShowTheSpinner() throws Exception {
        StandIn.account("jan", "acme");
        StandIn.account("ola", "acme");
        // One ContentValues is reused: each put replaces _id and name, so the second insert
        // carries only Jan's values.
        ContentValues v = new ContentValues();
        v.put("_id", 3);
        v.put("name", "Ola's car");
        // Rows go straight into each account's status table, with no login or sync, under ids 3
        // and 4.
        StandIn.app().getContentResolver().insert(VehicleStatusTable.getURI("ola@acme"), v);
        v.put("_id", 4);
        v.put("name", "Jan's car");
        StandIn.app().getContentResolver().insert(VehicleStatusTable.getURI("jan@acme"), v);
        launch();

        Spinner spinner = (Spinner) activity.findViewById(R.id.accounts_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_accounts_button).getVisibility());
        // The first account is the current one; choosing the second reloads the list for it.
        assertEquals("jan@acme", activity.getAccount());
        assertEquals("Jan's car", text(row(0), R.id.veh_list_item_name));
        // The list reloads asynchronously, so the test waits for row 0 to show Ola's car before it
        // checks the account.
        spinner.setSelection(1);
        StandIn.idleUntil(() -> "Ola's car".equals(text(row(0), R.id.veh_list_item_name)));
        assertEquals("ola@acme", activity.getAccount());
        // Each account's table holds one row, so the reloaded list has exactly one.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ola's car", text(row(0), R.id.veh_list_item_name));

        // A name the spinner doesn't hold leaves the selection as it is.
        ((VehicleListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_fragment_in_list_activity))
                .spinerSetAccount("nobody@acme");
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void rowActionsOpenTheirScreens() throws Exception {
        Account jan = StandIn.account("jan", "acme");
        StandIn.login(jan);
        StandIn.sync(jan);
        launch();
        // Van 7 has status id 7 in jan@acme's table, so every action below must open this address.
        String van = "content://pl.garrinix.acmobile_new.provider/jan@acme/statuses/7";

        // After the name sort, Van 7 is row 1, and the click passes the adapter's id for that row.
        list.performItemClick(row(1), 1, list.getAdapter().getItemId(1));
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACLiteMap.class.getName(), map.getComponent().getClassName());
        assertEquals(van, map.getDataString());

        VehicleListFragment fragment = (VehicleListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.list_fragment_in_list_activity);
        // The two arrays pair by index: each context-menu item with the activity it must start.
        int[] items = {R.id.cmenu_map, R.id.cmenu_info, R.id.cmenu_history, R.id.cmenu_trip_report};
        Class<?>[] screens = {ACLiteMap.class, VehicleInfo.class, HistoryDateSelectActivity.class, ReportDateSelectActivity.class};
        for (int i = 0; i < items.length; i++) {
            // A fresh info for row 1 with id 7, the Van, is built on each pass.
            final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(1), 1, 7);
            // The anonymous subclass hands that info to the fragment through getMenuInfo, as a
            // long press on the row would.
            MenuItem item = new RoboMenuItem(items[i]) {
                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    return info;
                }
            };
            assertTrue(fragment.onContextItemSelected(item));
            // Each pass takes the intent it started off the queue, so a later pass never sees a
            // leftover one.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(van, started.getDataString());
        }
    }
}
