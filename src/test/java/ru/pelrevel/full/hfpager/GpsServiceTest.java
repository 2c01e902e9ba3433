/*
 * Robolectric tests of GpsService, the position buttons in the message dialog and TGps64 encoding.
 * runWithFix grants location permission, creates the service and delivers one simulated fix
 * through the shadow LocationManager. pressInDialog opens the dialog through
 * MainActivityTest.openTxDialog, types text and clicks a button, returning the resulting message.
 * The encoding tests read the 23-character code back into a bit string and pick out each field.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset()
    {
        // lastLocation is static and survives destroyed services, so without this reset a fix from
        // an earlier test would enable the buttons in positionButtonsOffWithoutFix.
        GpsService.lastLocation = null;
    }

    private ServiceController<GpsService> runWithFix(double lat, double lon, long timeMs)
    {
        // Granted before create so requestLocationUpdates does not throw and the listener is
        // registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<GpsService> service = Robolectric.buildService(GpsService.class).create();
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(12.4f);
        loc.setTime(timeMs);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        // Runs the queued listener callback, so lastLocation is set when the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    // opens the message dialog from the main screen, types text and presses a position button
    private static String pressInDialog(int buttonId, String text)
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TxDialogFragment dialog = MainActivityTest.openTxDialog(activity);
        EditText msg = (EditText) dialog.getDialog().findViewById(R.id.etTxMessage);
        msg.setText(text);
        dialog.getDialog().findViewById(buttonId).performClick();
        // Returns the field text after the click, i.e. what the button wrote into it.
        return msg.getText().toString();
    }

    @Test
    public void serviceKeepsNewestFixUntilDestroyed()
    {
        ServiceController<GpsService> service = runWithFix(55.75, 37.61, System.currentTimeMillis());
        assertTrue(GpsService.isRunning);
        assertEquals(55.75, GpsService.getLastLocation().getLatitude(), 1e-9);
        service.destroy();
        assertFalse(GpsService.isRunning);
    }

    @Test
    public void addGps1PutsPositionBeforeTextUpperCaseWhenOld()
    {
        runWithFix(55.751244, -37.618423, System.currentTimeMillis());
        // A fresh fix gives "=x", latitude and longitude rounded to five decimals, a comma and the
        // text; 55.751244 becomes 55.75124.
        assertEquals("=x55.75124,-37.61842,hi", pressInDialog(R.id.buttonAddGps1, "hi"));
        // Backdating the fix by 301 s switches the marker to upper case "X".
        runWithFix(55.751244, -37.618423, System.currentTimeMillis() - 301000);
        assertEquals("=X55.75124,-37.61842,hi", pressInDialog(R.id.buttonAddGps1, "hi"));
    }

    @Test
    public void addGps2PutsCodeOnNewLineAfterText()
    {
        runWithFix(55.751244, -37.618423, System.currentTimeMillis());
        String msg = pressInDialog(R.id.buttonAddGps2, "hi");
        assertTrue(msg, msg.startsWith("hi\r\n"));
        // "hi\r\n" is 4 characters, so the rest must be the 23-character TGps64 code.
        assertEquals(23, msg.length() - 4);
    }

    @Test
    public void positionButtonsOffWithoutFix()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TxDialogFragment dialog = MainActivityTest.openTxDialog(activity);
        // With lastLocation null, neither position button is enabled.
        assertFalse(dialog.getDialog().findViewById(R.id.buttonAddGps1).isEnabled());
        assertFalse(dialog.getDialog().findViewById(R.id.buttonAddGps2).isEnabled());
    }

    @Test
    public void gps64CodeReadsBackWithCrc()
    {
        String bits = bitsOf(new TGps64().Encode(4321, 1700000000L, 55.751244, -37.618423, 12.4));
        // 23 characters of 6 bits each give 138 bits.
        assertEquals(138, bits.length());
        assertEquals(4321, field(bits, 0, 16));
        assertEquals(1700000000L, field(bits, 16, 32));
        // 55.751244 + 90 is stored as 145751244 millionths and reads back within 1e-6.
        assertEquals(55.751244, field(bits, 48, 28) / 1e6 - 90, 1e-6);
        // -37.618423 + 180 is stored as 142381577 millionths.
        assertEquals(-37.618423, field(bits, 76, 29) / 1e6 - 180, 1e-6);
        // Accuracy 12.4 is rounded to 12 metres.
        assertEquals(12, field(bits, 105, 16));
        // Bits 0 to 120 are the fields; seven zero bits make 128 bits, the 16 bytes the encoder
        // ran its CRC over.
        String data = bits.substring(0, 121) + "0000000";
        int crc = 0;
        for (int n = 0; n < 16; n++)
            crc = HfpUtils.crc16ccit((byte) Integer.parseInt(data.substring(n * 8, n * 8 + 8), 2), crc);
        assertEquals(crc, field(bits, 121, 16));
        // Accuracy 1e9 is clamped to 65535.
        assertEquals(65535, field(bitsOf(new TGps64().Encode(1, 0, 0, 0, 1e9)), 105, 16));
    }

    @Test
    public void gps64RefusesPositionOutOfRange()
    {
        // Latitude 90.5 and longitude -180.5 are out of range and give an empty string.
        assertEquals("", new TGps64().Encode(1, 0, 90.5, 0, 5));
        assertEquals("", new TGps64().Encode(1, 0, 0, -180.5, 5));
    }

    private static String bitsOf(String code)
    {
        StringBuilder bits = new StringBuilder();
        for (char c : code.toCharArray())
        {
            int v = HfpUtils.KG_BASE64_TABLE.indexOf(c);
            assertTrue(v >= 0 && v < 64);
            // Pads each value to exactly six binary digits so field offsets stay aligned.
            bits.append(String.format("%6s", Integer.toBinaryString(v)).replace(' ', '0'));
        }
        return bits.toString();
    }

    private static long field(String bits, int start, int count)
    {
        return Long.parseLong(bits.substring(start, start + count), 2);
    }
}
