/*
 * Robolectric tests of PgateSetActivity. apply ticks both gate checkboxes, fills the phone and
 * default air id, clicks Apply and checks that the activity finishes. Results are read from the
 * "hfp_ext_set" preferences and from the shadow permission request. Cancel must leave those
 * preferences empty.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PgateSetActivityTest
{
    @Before
    public void reset()
    {
        // Static flag; reset so each test sees only its own apply.
        GpsService.needReboot = false;
    }

    private static PgateSetActivity apply(String phone, String airId)
    {
        PgateSetActivity activity = Robolectric.buildActivity(PgateSetActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkBoxEnableToSmsGate)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.checkBoxEnableFromSmsGate)).setChecked(true);
        ((EditText) activity.findViewById(R.id.etSmsTo)).setText(phone);
        ((EditText) activity.findViewById(R.id.etDefaultAirId)).setText(airId);
        activity.findViewById(R.id.setPgateApplyButton).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void applySavesSettingsShowsThemAndAsksForSmsPermissions()
    {
        // Leading and trailing spaces are trimmed from both the phone and the air id before
        // saving.
        PgateSetActivity activity = apply(" 89161234567 ", " 321");
        SharedPreferences prefs = activity.getSharedPreferences("hfp_ext_set", 0);
        assertEquals(1, prefs.getInt("i_smsgate", 0));
        assertEquals(1, prefs.getInt("i_sms_from_gate", 0));
        assertEquals("89161234567", prefs.getString("sms_phone", ""));
        assertEquals(321, prefs.getInt("def_air_id", 0));
        assertEquals(2, prefs.getInt("ch_counter", 0));
        // With the gate on, Apply asks for both SMS permissions and sets needReboot.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(GpsService.needReboot);

        // A new instance loads the saved values back into its views.
        PgateSetActivity reopened = Robolectric.buildActivity(PgateSetActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkBoxEnableToSmsGate)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkBoxEnableFromSmsGate)).isChecked());
        assertEquals("89161234567", ((EditText) reopened.findViewById(R.id.etSmsTo)).getText().toString());
        assertEquals("321", ((EditText) reopened.findViewById(R.id.etDefaultAirId)).getText().toString());
    }

    @Test
    public void applyTurnsGateOffForShortPhoneAndZeroesAirIdOutOfRange()
    {
        // A six-digit phone turns both gate flags off, and air id 70000 is out of range, so 0 is
        // saved.
        PgateSetActivity activity = apply("123456", "70000");
        SharedPreferences prefs = activity.getSharedPreferences("hfp_ext_set", 0);
        assertEquals(0, prefs.getInt("i_smsgate", 1));
        assertEquals(0, prefs.getInt("i_sms_from_gate", 1));
        assertEquals(0, prefs.getInt("def_air_id", 1));
        // With the gate off, no permission request is made and needReboot stays false.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(GpsService.needReboot);
        // Non-numeric air id text is also saved as 0.
        apply("89161234567", "abc");
        assertEquals(0, prefs.getInt("def_air_id", 1));
    }

    @Test
    public void cancelSavesNothing()
    {
        PgateSetActivity activity = Robolectric.buildActivity(PgateSetActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.checkBoxEnableFromSmsGate)).setChecked(true);
        ((EditText) activity.findViewById(R.id.etSmsTo)).setText("89161234567");
        activity.findViewById(R.id.setPgateCancelButton).performClick();
        assertTrue(activity.isFinishing());
        // Cancel finishes without writing any key.
        assertTrue(activity.getSharedPreferences("hfp_ext_set", 0).getAll().isEmpty());
    }
}
