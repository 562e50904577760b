/*
 * Checks the text rules of VehicleInfoFragment. Coordinate formatting and compass headings are
 * tested as plain calls. The GPS status text is tested by adding pages with a chosen state to a
 * running VehicleInfo screen and reading the shown value.
 */
package pl.garrinix.acmobile_new.fragments;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import pl.garrinix.acmobile_new.R;
import pl.garrinix.acmobile_new.StandIn;
import pl.garrinix.acmobile_new.VehicleInfo;

/** The details' text rules: degrees-minutes-seconds, heading sectors and GPS state bits. */
@RunWith(RobolectricTestRunner.class)
public class VehicleInfoFragmentTest {

    @Test
    public void degreesMinutesSecondsAndHeadings() {
        // The default locale is fixed first so the seconds use a dot. Traced: 8.98 gives 8°, then
        // 0.98 × 60 = 58.8 gives 58', and 0.8 × 60 gives 48.00".
        Locale.setDefault(Locale.US);
        assertEquals("8°58'48.00\"", new VehicleInfoFragment().decimalToDMS(8.98));
        assertEquals("0°0'0.00\"", new VehicleInfoFragment().decimalToDMS(0));
        // The asserts pin the sector edges: 11 already counts as NNE, while 348 and 359 wrap round
        // to N.
        assertEquals("N", VehicleInfoFragment.degToRose(0));
        assertEquals("NNE", VehicleInfoFragment.degToRose(11));
        assertEquals("E", VehicleInfoFragment.degToRose(90));
        assertEquals("SW", VehicleInfoFragment.degToRose(225));
        assertEquals("N", VehicleInfoFragment.degToRose(348));
        assertEquals("N", VehicleInfoFragment.degToRose(359));
    }

    /** The GPS text of a page, as VehicleInfo's pager would show it for that state. */
    private static String gps(VehicleInfo host, int state) {
        // gpsState is the value under test, and accountName points the page at jan@acme.
        Bundle args = new Bundle();
        args.putInt("gpsState", state);
        args.putString("accountName", "jan@acme");
        VehicleInfoFragment page = new VehicleInfoFragment();
        page.setArguments(args);
        // Added without a container, the page still gets its view created. The commit is
        // asynchronous, so the main looper is idled before getView, which could otherwise be null.
        host.getSupportFragmentManager().beginTransaction().add(page, null).commit();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) page.getView().findViewById(R.id.veh_info_gps_val)).getText().toString();
    }

    @Test
    public void gpsStateBits() {
        StandIn.account("jan", "acme");
        // The host screen needs a vehicle row with _id 1 in jan@acme's status table to open.
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_id", 1);
        row.put("name", "Car 1");
        StandIn.app().getContentResolver().insert(Uri.parse("content://pl.garrinix.acmobile_new.provider/jan@acme/statuses"), row);
        VehicleInfo host = Robolectric.buildActivity(VehicleInfo.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://pl.garrinix.acmobile_new.provider/jan@acme/statuses/1"))).setup().get();
        String off = host.getString(R.string.gps_stat_gps_off);
        String actual = host.getString(R.string.gps_stat_actual);
        String memory = host.getString(R.string.gps_stat_memory);
        // Pinned combinations: 0 is off, and bit 8 adds the memory text. Bit 4 with bit 1 shows
        // actual without memory, and 1|8|16 gives memory plus 3D. Bit 32 shows the antenna error
        // with 1|4 but the damage text with 64.
        assertEquals(off, gps(host, 0));
        assertEquals(off + memory, gps(host, 8));
        assertEquals(actual, gps(host, 1 | 4 | 8));
        assertEquals(memory + host.getString(R.string.gps_stat_3d), gps(host, 1 | 8 | 16));
        assertEquals(host.getString(R.string.gps_stat_antena_error), gps(host, 1 | 4 | 32));
        assertEquals(host.getString(R.string.gps_stat_gps_damage), gps(host, 32 | 64));
    }
}
