/*
 * Robolectric tests of the vehicle map screen and, under the "large" screen qualifier, of the
 * vehicle list with its map beside it. Before each test, setUp starts the StandIn server with the
 * ACME data, adds and logs in an account, and runs one sync, so the content provider holds
 * vehicles 7 and 9. The static helpers take the osmdroid MapView out of a fragment and find
 * markers by the VehicleStatuses id each marker carries as its related object. The tests then
 * drive menus, marker taps and provider changes, and wait with StandIn.idleUntil until the map
 * shows the result.
 */
package pl.garrinix.acmobile_new;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import pl.garrinix.acmobile_new.abstractmap.ACMobileIMapFragment;
import pl.garrinix.acmobile_new.fragments.ACMobileOsmMapFragment;
import pl.garrinix.acmobile_new.fragments.VehicleInfoFragment;
import pl.garrinix.acmobile_new.model.VehicleStatuses;

/** The map screen, and the list with the map beside it on a large screen. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Row URIs are formed by appending "/<vehicle id>"; the path segment before "statuses" is the
     * account name that StandIn.account builds as user@company.
     */
    static final String TABLE = "content://pl.garrinix.acmobile_new.provider/jan@acme/statuses";

    @Before
    public void setUp() throws Exception {
        // Order matters: the server must be up before login asks the authenticator for a token,
        // and login stores that token in AccountManager before sync runs the adapter for the same
        // account.
        StandIn.serve(StandIn.ACME);
        Account jan = StandIn.account("jan", "acme");
        StandIn.login(jan);
        StandIn.sync(jan);
    }

    /**
     * Takes the first child of the fragment's root view; if the id names no fragment,
     * findFragmentById returns null and this throws a NullPointerException.
     */
    static MapView mapView(Activity activity, int fragmentId) {
        // support-v4 wraps a fragment's view in a NoSaveStateFrameLayout.
        return (MapView) ((android.view.ViewGroup) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(fragmentId).getView()).getChildAt(0);
    }

    /**
     * Linear scan of the overlays that returns null when no marker matches, which the idleUntil
     * conditions below use to wait for a marker's removal.
     */
    static Marker marker(MapView map, int vehId) {
        for (Overlay o : map.getOverlays()) {
            // The cast assumes every Marker carries a VehicleStatuses as its related object;
            // another type would throw ClassCastException and a null one a NullPointerException.
            if (o instanceof Marker && ((VehicleStatuses) ((Marker) o).getRelatedObject()).id == vehId) {
                return (Marker) o;
            }
        }
        return null;
    }

    /**
     * Non-Marker overlays are skipped, so the count equals the number of vehicle markers.
     */
    static List<Marker> markers(MapView map) {
        List<Marker> list = new ArrayList<Marker>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) {
                list.add((Marker) o);
            }
        }
        return list;
    }

    /**
     * The bubble's views are looked up through the MapView, so the first view with that id under
     * the map is read.
     */
    static String bubble(MapView map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    @Test
    public void mapMarkersBubblesAndChanges() throws Exception {
        // A VIEW intent on row "/7" preselects vehicle 7, so its bubble starts open. The shown
        // values come from status 701, whose ts 5000 is newer than status 700's 1000: latitude
        // 52.2297 and speed 48, shown as "48 km/h".
        ACLiteMap activity = Robolectric.buildActivity(ACLiteMap.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(TABLE + "/7"))).setup().get();
        MapView map = mapView(activity, R.id.map_fragment_in_map_activity);
        assertEquals(2, markers(map).size());
        Marker van = marker(map, 7);
        assertEquals(52.2297, van.getPosition().getLatitude(), 1e-6);
        assertTrue(van.isInfoWindowShown());
        assertEquals("Van 7", bubble(map, R.id.bubble_title));
        assertEquals("48 km/h", bubble(map, R.id.bubble_description));

        // Zoom-all centres on the midpoint of both markers: latitude (52.2297 + 54.352) / 2 =
        // 53.29085 and longitude (21.0122 + 18.6466) / 2 = 19.8294.
        activity.onOptionsItemSelected(new RoboMenuItem(ACLiteVehicleList.MENU_ZOOM_ALL));
        assertEquals((52.2297 + 54.352) / 2, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals((21.0122 + 18.6466) / 2, map.getMapCenter().getLongitude(), 1e-3);

        // First tap opens the bubble, the second opens VehicleInfo.
        ACMobileOsmMapFragment fragment = (ACMobileOsmMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment_in_map_activity);
        Marker boat = marker(map, 9);
        // Opening the boat's bubble closes the van's, so only one bubble is open at a time. No
        // activity has started yet.
        fragment.onMarkerClick(boat, map);
        assertTrue(boat.isInfoWindowShown());
        assertFalse(van.isInfoWindowShown());
        assertEquals("Boat 9", bubble(map, R.id.bubble_title));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A second tap on the marker whose bubble is already open starts VehicleInfo on the boat's
        // row URI.
        fragment.onMarkerClick(boat, map);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleInfo.class.getName(), info.getComponent().getClassName());
        assertEquals(TABLE + "/9", info.getDataString());

        // The provider changes: the van moves, a car comes, the boat goes.
        ContentValues v = new ContentValues();
        // The update carries only the latitude, so the van keeps its other columns.
        v.put("lat", 50.0);
        activity.getContentResolver().update(Uri.parse(TABLE + "/7"), v, null, null);
        // The map learns of provider changes asynchronously. idleUntil returns silently after
        // about 10 s, so the assertions after it carry the real check.
        StandIn.idleUntil(() -> marker(map, 7).getPosition().getLatitude() == 50.0);
        // The reused values still hold lat 50.0 from the update, so the inserted row is id 11,
        // "Car 11", at 50.0, 19.0.
        v.put("_id", 11);
        v.put("name", "Car 11");
        v.put("lon", 19.0);
        activity.getContentResolver().insert(Uri.parse(TABLE), v);
        StandIn.idleUntil(() -> marker(map, 11) != null);
        // After the delete the markers are the van and the car, which gives the count of 2 checked
        // below.
        activity.getContentResolver().delete(Uri.parse(TABLE + "/9"), null, null);
        StandIn.idleUntil(() -> marker(map, 9) == null);
        assertEquals(50.0, marker(map, 7).getPosition().getLatitude(), 1e-6);
        assertNotNull(marker(map, 11));
        assertEquals(2, markers(map).size());

        // The boat, whose bubble was the open one, comes back.
        v.put("_id", 9);
        // Overwriting _id makes this row id 9, still named "Car 11" at 50.0, 19.0. Markers 7, 11
        // and 9 give the count of 3.
        activity.getContentResolver().insert(Uri.parse(TABLE), v);
        StandIn.idleUntil(() -> marker(map, 9) != null);
        assertEquals(3, markers(map).size());
    }

    @Test
    public void mapAndLabelTogglesAreKept() throws Exception {
        // Without a row id in the URI no vehicle is preselected.
        ACLiteMap activity = Robolectric.buildActivity(ACLiteMap.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(TABLE))).setup().get();
        ACMobileOsmMapFragment fragment = (ACMobileOsmMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map_fragment_in_map_activity);
        // The menu is filled by the fragment itself. The Menu.FIRST item's title names the mode it
        // switches to: "satelit" before the toggle, "map" after it.
        Menu menu = new RoboMenu(activity);
        fragment.onCreateOptionsMenu(menu, new MenuInflater(activity));
        assertEquals(activity.getString(R.string.satelit), menu.findItem(Menu.FIRST).getTitle());
        fragment.onOptionsItemSelected(menu.findItem(Menu.FIRST));
        fragment.onOptionsItemSelected(menu.findItem(ACLiteVehicleList.MENU_SHOW_LABELS));
        assertEquals(activity.getString(R.string.map), menu.findItem(Menu.FIRST).getTitle());
        assertEquals(activity.getString(R.string.map_hide_labels), menu.findItem(ACLiteVehicleList.MENU_SHOW_LABELS).getTitle());
        // "setalite" is the tile source name as the code sets it.
        assertEquals("setalite", mapView(activity, R.id.map_fragment_in_map_activity).getTileProvider().getTileSource().name());
        // Both reads default to false, so true proves the toggles were written to the preferences
        // file.
        assertTrue(activity.getSharedPreferences(ACLiteConst.PREFS_FILE_KEY, 0).getBoolean(ACMobileIMapFragment.SHOW_HYBRID, false));
        assertTrue(activity.getSharedPreferences(ACLiteConst.PREFS_FILE_KEY, 0).getBoolean(ACMobileIMapFragment.SHOW_LABELS, false));
        // Switching tile sources leaves the two vehicle markers in place.
        assertEquals(2, markers(mapView(activity, R.id.map_fragment_in_map_activity)).size());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenListWithMap() throws Exception {
        // On a large screen the map activity finishes during create, so the list activity hosts
        // the map.
        assertTrue(Robolectric.buildActivity(ACLiteMap.class, new Intent(Intent.ACTION_VIEW, Uri.parse(TABLE))).create().get().isFinishing());

        ACLiteVehicleList list = Robolectric.buildActivity(ACLiteVehicleList.class).setup().get();
        MapView map = mapView(list, R.id.map_fragment_in_list_activity);
        assertEquals(2, markers(map).size());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The list's adapter fills asynchronously; clicking before both rows arrive would hit an
        // empty list.
        StandIn.idleUntil(() -> rows.getAdapter().getCount() == 2);
        // Row 0 is the boat, as the marker 9 assertion shows. On a large screen the click selects
        // the vehicle on the embedded map instead of starting an activity.
        rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
        // The map pans while it draws: let the time pass, then the draw's scroll step.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        map.computeScroll();
        assertTrue(marker(map, 9).isInfoWindowShown());
        assertEquals(18.6466, map.getMapCenter().getLongitude(), 1e-3);
        assertNull(shadowOf(list).getNextStartedActivity());

        // "map" in VehicleInfo hands the vehicle back to the list's map.
        list.showVehDetails(7);
        Intent details = shadowOf(list).getNextStartedActivity();
        VehicleInfo info = Robolectric.buildActivity(VehicleInfo.class, details).setup().get();
        // The title is set only once the page has loaded asynchronously, so the menu is used after
        // that.
        StandIn.idleUntil(() -> "Van 7".equals(String.valueOf(info.getTitle())));
        currentPage(info).onOptionsItemSelected(new RoboMenuItem(R.id.veh_info_menu_map));
        assertTrue(info.isFinishing());
        // The activities are built separately, so the result is delivered to the list by hand,
        // matched to the intent that started VehicleInfo.
        shadowOf(list).receiveResult(details, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(marker(map, 7).isInfoWindowShown());
    }

    /** The page fragment VehicleInfo shows. */
    static VehicleInfoFragment currentPage(VehicleInfo activity) {
        // Asks the pager adapter for the item at the current position. The cast requires that item
        // to be a VehicleInfoFragment.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.pager);
        return (VehicleInfoFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }
}
