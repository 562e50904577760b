/*
 * Tests each NetworkUtilities server call against the StandIn server running the ACME company.
 * setUp writes the data, starts the server once per run, and logs in to get a session token that
 * the tests pass to every call. code() runs a call that must fail and returns the AC2ServerError
 * code, so refusals are checked by number. All expected values trace back to the ACME XML in
 * StandIn.
 */
package pl.garrinix.acmobile_new;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.garrinix.acmobile_new.model.HistoryRecord;
import pl.garrinix.acmobile_new.model.ReportRecord;
import pl.garrinix.acmobile_new.model.VehicleObj;
import pl.garrinix.acmobile_new.model.VehicleStatuses;

/** Every server call, through NetworkUtilities and the ksoap2 replacement, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesTest {
    /**
     * Null if the login in setUp failed, which loginGivesATokenOrNull catches.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        StandIn.serve(StandIn.ACME);
        // The third argument is the password's SHA-1 hex, which must match the user's sha1
        // attribute in the XML.
        token = NetworkUtilities.authenticate("jan", "acme", StandIn.SECRET_SHA1, null, null);
    }

    /**
     * Exceptions other than AC2ServerError propagate and fail the test. fail throws, so the final
     * return only satisfies the compiler.
     */
    private static int code(Runnable0 call) throws Exception {
        try {
            call.run();
        } catch (AC2ServerError e) {
            return e.errorCode;
        }
        fail("no fault");
        return 0;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas can wrap the network
     * calls.
     */
    interface Runnable0 {
        void run() throws Exception;
    }

    @Test
    public void loginGivesATokenOrNull() {
        assertNotNull(token);
        // A wrong hash and an unknown user both give null instead of an exception.
        assertNull(NetworkUtilities.authenticate("jan", "acme", "0000", null, null));
        assertNull(NetworkUtilities.authenticate("nobody", "acme", StandIn.SECRET_SHA1, null, null));
    }

    @Test
    public void vehiclesAndNewestStatuses() throws Exception {
        Map<Integer, VehicleObj> vehicles = NetworkUtilities.getVehicles(token, 0);
        assertEquals(2, vehicles.size());
        assertEquals("Van 7", vehicles.get(7).name);
        assertEquals(5, vehicles.get(9).type);

        List<VehicleStatuses> stats = new ArrayList<VehicleStatuses>();
        // One status per vehicle, the newest: 701 for the van (not 700) and 901 for the boat. The
        // return value is the newest ts overall, max(5000, 4000) = 5000. The boat's empty ign, dn,
        // dlm and dpn attributes become nulls.
        assertEquals(5000, NetworkUtilities.getStatuses(token, vehicles, stats, 0));
        assertEquals(2, stats.size());
        VehicleStatuses van = stats.get(0).id == 7 ? stats.get(0) : stats.get(1);
        VehicleStatuses boat = stats.get(0).id == 9 ? stats.get(0) : stats.get(1);
        assertEquals(701, van.stat_id);
        assertEquals(Boolean.TRUE, van.ignition);
        assertEquals("Jan Kowalski", van.driver_name);
        assertEquals(Integer.valueOf(1), van.login_method);
        assertEquals("600 100 200", van.tel_number);
        assertEquals(48, van.vehocity);
        assertEquals(52.2297, van.lat, 1e-9);
        assertNull(boat.ignition);
        assertNull(boat.driver_name);
        assertNull(boat.login_method);
        assertNull(boat.tel_number);

        // Only statuses newer than ts come back; with none newer the given ts is returned.
        stats.clear();
        // With ts 4500 only the van's 5000 is newer, and the boat's 4000 is dropped. With 5000
        // nothing is strictly newer, so the list stays empty and 5000 comes back unchanged.
        assertEquals(5000, NetworkUtilities.getStatuses(token, vehicles, stats, 4500));
        assertEquals(1, stats.size());
        stats.clear();
        assertEquals(5000, NetworkUtilities.getStatuses(token, vehicles, stats, 5000));
        assertTrue(stats.isEmpty());
    }

    @Test
    public void historyInsideTheRange() throws Exception {
        List<HistoryRecord> list = new ArrayList<HistoryRecord>();
        // Points 160000, 220000 and 900000 fall in 150000..900000. 100000 is excluded and the
        // upper bound 900000 is included, giving 3.
        NetworkUtilities.getHistory(token, 7, 150000, 900000, list);
        assertEquals(3, list.size());
        assertEquals(160000, list.get(0).ts);
        assertEquals(35, list.get(0).sp);
        // A reversed range is refused with a fault code, and so is vehicle 8, which is not in the
        // company.
        assertEquals(AC2ServerError.GHS_INVALID_DATE_RANGE,
                code(() -> NetworkUtilities.getHistory(token, 7, 900000, 150000, list)));
        assertEquals(AC2ServerError.ERROR_NO_OBJECT_PERMISSION,
                code(() -> NetworkUtilities.getHistory(token, 8, 0, 1, list)));
    }

    @Test
    public void tripReportWithDriveAndStop() throws Exception {
        List<ReportRecord> list = new ArrayList<ReportRecord>();
        // Range 0..100000000 covers the stop 86400000-90000000 and the drive 90000000-93723000;
        // the trip starting at 180000000 lies outside, giving 2.
        NetworkUtilities.getReport(token, 7, 0, 100000000, list);
        assertEquals(2, list.size());
        assertEquals(ReportRecord.STOP, list.get(0).type);
        assertEquals("Wola", list.get(0).det);
        assertEquals(ReportRecord.DRIVE, list.get(1).type);
        assertEquals(12500, list.get(1).dis);
        assertEquals(90000000, list.get(1).tsStart);
        assertEquals(93723000, list.get(1).tsEnd);
    }

    @Test
    public void statusRequestAcceptedOrRefused() throws Exception {
        // The user whose statusRequest flag is false gets a fault, not a false return.
        assertTrue(NetworkUtilities.statusRequest(token, 7));
        String ola = NetworkUtilities.authenticate("ola", "acme", StandIn.SECRET_SHA1, null, null);
        assertEquals(AC2ServerError.PERMISSION_ACTION_DENIED, code(() -> NetworkUtilities.statusRequest(ola, 7)));
    }

    @Test
    public void unknownSessionIsRefused() throws Exception {
        // A session id the server never issued is refused for every call, checked here through
        // getVehicles.
        assertEquals(AC2ServerError.INVALIS_SESSION_ID, code(() -> NetworkUtilities.getVehicles("nope", 0)));
    }
}
