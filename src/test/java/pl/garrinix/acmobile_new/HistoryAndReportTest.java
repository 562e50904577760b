package pl.garrinix.acmobile_new;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.garrinix.acmobile_new.abstractmap.LatLng;
import pl.garrinix.acmobile_new.abstractmap.LatLngBounds;
import pl.garrinix.acmobile_new.abstractmap.Util;
import pl.garrinix.acmobile_new.fragments.DateStartEndPickerFragment;
import pl.garrinix.acmobile_new.model.ReportRecord;

/** The date screens, the history replay and the trip report. */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndReportTest {
    static final String VAN = "content://pl.garrinix.acmobile_new.provider/jan@acme/statuses/7";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000.
     */
    static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        // UTC keeps day boundaries and shown clock times the same on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The extra stop is placed inside vehicle 7's element, just before vehicle 9 begins.
        StandIn.serve(StandIn.ACME.replace("</vehicle><vehicle id='9'",
                "<trip start='190000000' stop='191000000' drive='false' det='Praga' dis='0'/></vehicle><vehicle id='9'"));
        Account jan = StandIn.account("jan", "acme");
        StandIn.login(jan);
        StandIn.sync(jan);
    }

    /**
     * Starts the given screen on the van with an explicit millisecond range.
     */
    private static Intent range(Class<?> screen, long from, long to) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(VAN)).setClassName(StandIn.app(), screen.getName())
                .putExtra("from", from).putExtra("to", to);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dateScreens() throws Exception {
        HistoryDateSelectActivity history = Robolectric.buildActivity(HistoryDateSelectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(VAN))).setup().get();
        StandIn.idleUntil(() -> history.getTitle().toString().endsWith("Van 7"));
        assertEquals(history.getString(R.string.history_) + "Van 7", history.getTitle());
        View button = history.findViewById(R.id.date_selector_button);
        button.performClick();
        Intent started = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(VAN, started.getDataString());
        // The history default is the last day, ending within a minute of now.
        assertEquals(DAY, started.getLongExtra("to", 0) - started.getLongExtra("from", 0));
        assertTrue(Math.abs(System.currentTimeMillis() - started.getLongExtra("to", 0)) < 60000);

        // The start picker can't go past 90 days back; a start after the end turns the button off.
        history.findViewById(R.id.date_od_val).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
        GregorianCalendar min = new GregorianCalendar();
        min.add(Calendar.DATE, -90);
        min.set(Calendar.HOUR_OF_DAY, 0);
        min.set(Calendar.MINUTE, 0);
        min.set(Calendar.SECOND, 0);
        // The lower limit is midnight 90 days back, compared to the second.
        assertEquals(min.getTimeInMillis() / 1000, picker.getDatePicker().getMinDate() / 1000);
        GregorianCalendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, 1);
        // Choosing tomorrow puts the start after the default end.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        TextView warning = (TextView) history.findViewById(R.id.warning_info);
        assertEquals(history.getString(R.string.message_starttime_before_endtime), warning.getText().toString());
        assertFalse(button.isEnabled());

        DateStartEndPickerFragment dates = (DateStartEndPickerFragment) history.getSupportFragmentManager()
                .findFragmentById(R.id.date_select_fragment);
        // One second before the limit is refused; one second after it clears the warning and turns
        // the button on.
        dates.setStartTime(min.getTimeInMillis() - 1000);
        dates.validateDate();
        assertEquals(history.getString(R.string.min_raport_date), warning.getText().toString());
        assertFalse(button.isEnabled());
        dates.setStartTime(min.getTimeInMillis() + 1000);
        dates.validateDate();
        assertEquals("", warning.getText().toString());
        assertTrue(button.isEnabled());

        ReportDateSelectActivity report = Robolectric.buildActivity(ReportDateSelectActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(VAN))).setup().get();
        report.findViewById(R.id.date_selector_button).performClick();
        started = shadowOf(report).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());
        GregorianCalendar midnight = new GregorianCalendar();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // The report default is the whole previous day: to is today's midnight, from one day
        // earlier.
        assertEquals(midnight.getTimeInMillis() / 1000, started.getLongExtra("to", 0) / 1000);
        assertEquals(DAY, started.getLongExtra("to", 0) - started.getLongExtra("from", 0));
    }

    private static Marker historyMarker(MapView map) {
        // First marker on the map, or null while there is none.
        List<Marker> markers = MapTest.markers(map);
        return markers.isEmpty() ? null : markers.get(0);
    }

    @Test
    public void historyReplay() throws Exception {
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class,
                range(HistoryActivity.class, 150000, 900000)).setup().get();
        MapView map = MapTest.mapView(activity, R.id.map);
        StandIn.idleUntil(() -> historyMarker(map) != null);
        assertEquals(activity.getString(R.string.history_) + "Van 7", activity.getTitle());
        boolean line = false;
        for (Object o : map.getOverlays()) {
            line |= o instanceof Polyline;
        }
        assertTrue(line);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekBar1);
        // (900000 - 160000) / 1000 = 740: the bar counts seconds from 160000, not from the
        // requested 150000, to the range end.
        assertEquals((900000 - 160000) / 1000, seek.getMax());
        assertEquals(52.215, historyMarker(map).getPosition().getLatitude(), 1e-6);

        // Playing moves the marker one point a second; pause stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(52.22, historyMarker(map).getPosition().getLatitude(), 1e-6);
        assertEquals("Van 7 52 km/h", MapTest.bubble(map, R.id.bubble_title) + " " + MapTest.bubble(map, R.id.bubble_description));
        activity.onButtonClickPlay(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(52.22, historyMarker(map).getPosition().getLatitude(), 1e-6);
        // 60 is the second point's offset in seconds; three paused seconds leave it there.
        assertEquals(60, seek.getProgress());

        // Dragging the seek bar jumps to that time.
        activity.onProgressChanged(seek, seek.getMax(), true);
        // Dragging to the maximum shows the last point and sets the bar to its end.
        assertEquals(52.23, historyMarker(map).getPosition().getLatitude(), 1e-6);
        assertEquals(seek.getMax(), seek.getProgress());

        // A drag plays on from there, so the button then pauses it.
        activity.onProgressChanged(seek, 0, true);
        activity.onButtonClickPlay(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // Play after the drag pauses, so 2.5 seconds later the marker is still on the first point.
        assertEquals(52.215, historyMarker(map).getPosition().getLatitude(), 1e-6);
    }

    /**
     * Idles until an alert shows the expected message, presses OK and checks that the screen is
     * finishing.
     */
    private static void closesWith(android.app.Activity activity, int message) throws Exception {
        StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(activity.getString(message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyWithoutPointsOrWithAFault() throws Exception {
        // A range with no points ends in the no-history alert.
        closesWith(Robolectric.buildActivity(HistoryActivity.class, range(HistoryActivity.class, 300000, 800000)).setup().get(),
                R.string.no_history_found);
        ShadowAlertDialog.reset();
        // Turned while the fault shows, the screen keeps the fault and draws no track.
        org.robolectric.android.controller.ActivityController<HistoryActivity> fault =
                Robolectric.buildActivity(HistoryActivity.class, range(HistoryActivity.class, 900000, 150000)).setup();
        StandIn.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.reset();
        // The recreated screen shows the fault again; with the record cleared, the alert found
        // below is its own.
        HistoryActivity turned = fault.recreate().get();
        idle();
        closesWith(turned, R.string.GHS_INVALID_DATE_RANGE);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tripReportByDay() throws Exception {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                range(ReportActivity.class, 0, 200000000)).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        StandIn.idleUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(activity.getString(R.string.trips_) + " Van 7", activity.getTitle());
        ReportActivity.MySectionAdapter days = (ReportActivity.MySectionAdapter) list.getAdapter();
        // The four rows fall into two day sections.
        assertEquals(2, days.getSections().length);

        View stop = days.getView(0, null, list);
        assertEquals(View.VISIBLE, stop.findViewById(R.id.header_text).getVisibility());
        assertEquals(days.getSections()[0], text(stop, R.id.header_text));
        assertEquals("Wola", text(stop, R.id.description));
        assertEquals("00:00", text(stop, R.id.start_time));
        // Durations print as H:MM:SS, so one hour reads 1:00:00.
        assertEquals("1:00:00", text(stop, R.id.trip_duration));
        assertEquals(R.drawable.ic_trip_stop, shadowOf(((android.widget.ImageView) stop.findViewById(R.id.trip_icon)).getDrawable()).getCreatedFromResId());
        View drive = days.getView(1, null, list);
        assertEquals(View.GONE, drive.findViewById(R.id.header_text).getVisibility());
        // A drive reads start - end place, the speed unit, then the distance in km.
        assertEquals("Wola - Centrum" + activity.getString(R.string.km_h) + " 12.5km", text(drive, R.id.description));
        assertEquals("1:02:03", text(drive, R.id.trip_duration));
        // Row 1 is its day's last row, as row 2 opens the next section, and its divider is hidden.
        assertEquals(View.GONE, drive.findViewById(R.id.list_divider).getVisibility());
        assertEquals(View.VISIBLE, days.getView(2, null, list).findViewById(R.id.header_text).getVisibility());

        list.performItemClick(drive, 1, 1);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(VAN, history.getDataString());
        // A drive row opens history over that trip: 93723000 - 90000000 = 3723000 ms, the 1:02:03
        // shown as its duration.
        assertEquals(90000000, history.getLongExtra("from", 0));
        assertEquals(93723000, history.getLongExtra("to", 0));

        // A range with no trips ends in the no-data alert.
        closesWith(Robolectric.buildActivity(ReportActivity.class, range(ReportActivity.class, 500000000, 600000000)).setup().get(),
                R.string.no_data_found);
    }

    @Test
    public void sectionRulesAndDurations() throws Exception {
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class,
                range(ReportActivity.class, 500000000, 600000000)).setup().get();
        List<ReportRecord> trips = new ArrayList<ReportRecord>();
        // Two days: starts 0 and 1000 form section 0 at positions 0-1, the three on the second day
        // form section 1 at 2-4.
        for (long start : new long[] {0, 1000, DAY, DAY + 1000, DAY + 2000}) {
            ReportRecord r = new ReportRecord();
            r.tsStart = start;
            trips.add(r);
        }
        ReportActivity.MySectionAdapter days = activity.new MySectionAdapter(activity, trips);
        assertEquals(0, days.getSectionForPosition(1));
        assertEquals(1, days.getSectionForPosition(2));
        // A position past the end stays in the last section.
        assertEquals(1, days.getSectionForPosition(9));
        assertEquals(2, days.getPositionForSection(1));
        // A section past the last maps to position 4, the last row.
        assertEquals(4, days.getPositionForSection(2));
        // Visible, pushed up on a section's last row, never pushed up in the last section, gone when empty.
        assertEquals(1, days.getPinnedHeaderState(0));
        assertEquals(2, days.getPinnedHeaderState(1));
        assertEquals(1, days.getPinnedHeaderState(2));
        assertEquals(1, days.getPinnedHeaderState(3));
        assertEquals(1, days.getPinnedHeaderState(4));
        assertEquals(0, days.getPinnedHeaderState(-1));
        // An empty list reports state 0, so its header is hidden.
        assertEquals(0, activity.new MySectionAdapter(activity, new ArrayList<ReportRecord>()).getPinnedHeaderState(0));

        String d = activity.getString(R.string.days_unit);
        // Six days and an hour print days only, while 3 and 1 days keep their hours; leftover
        // minutes and seconds are dropped.
        assertEquals("6" + d, days.formatDuration(6 * DAY + 3600000));
        assertEquals("3" + d + " 4h", days.formatDuration(3 * DAY + 4 * 3600000 + 59000));
        assertEquals("1" + d + " 6h", days.formatDuration(DAY + 6 * 3600000));
        // 59999 ms truncates to 59 seconds rather than rounding up to a minute.
        assertEquals("0:00:59", days.formatDuration(59999));
    }

    @Test
    public void boundsForTheReplayCamera() {
        LatLngBounds bounds = new LatLngBounds();
        // An empty bounds contains nothing, not even 0,0.
        assertFalse(bounds.contains(new LatLng(0, 0)));
        LatLng first = new LatLng(0, 0);
        bounds.include(first);
        bounds.include(new LatLng(4, -8));
        bounds.include(new LatLng(-4, 8));
        // The first included point is unchanged by later includes.
        assertEquals(0, first.latitude, 0);
        assertEquals(-4, bounds.southwest.latitude, 0);
        assertEquals(8, bounds.northeast.longitude, 0);
        assertTrue(bounds.contains(new LatLng(3.9, 7.9)));
        // The northern edge is excluded: latitude 4 equals northeast.latitude and is out, while
        // 3.9, 7.9 is in.
        assertFalse(bounds.contains(new LatLng(4, 0)));

        // scaleBounds halves the box around its centre: -4..4 by -8..8 becomes -2..2 by -4..4, so
        // 3,0 falls outside.
        LatLngBounds middle = Util.scaleBounds(bounds);
        assertEquals(-2, middle.southwest.latitude, 1e-9);
        assertEquals(4, middle.northeast.longitude, 1e-9);
        assertFalse(middle.contains(new LatLng(3, 0)));
        assertTrue(middle.contains(new LatLng(1, 1)));
    }
}
