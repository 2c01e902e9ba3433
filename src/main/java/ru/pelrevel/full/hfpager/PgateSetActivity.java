/*
 * Settings screen for the SMS gateway, kept in the hfp_ext_set preferences: two switches for the
 * directions to and from the gateway, a phone number and a default air id. onResume loads the
 * stored values into the views. Apply validates and saves them, bumps ch_counter, asks for SMS
 * permissions when either switch is on, and then closes the screen.
 */
package ru.pelrevel.full.hfpager;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class PgateSetActivity extends Activity
{
    public static final String LOGTAG = "hfpagerPgateSetActivity";
    private CheckBox cbEnableToSmsGate, cbEnableFromSmsGate;
    private EditText etPhoneNumber;
    private EditText etDefaultAirId;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // set our layout
        setContentView(R.layout.activity_setpgate);
        cbEnableToSmsGate = (CheckBox) findViewById(R.id.checkBoxEnableToSmsGate);
        cbEnableFromSmsGate = (CheckBox) findViewById(R.id.checkBoxEnableFromSmsGate);
        etPhoneNumber = (EditText) findViewById(R.id.etSmsTo);
        etDefaultAirId = (EditText) findViewById(R.id.etDefaultAirId);

        final Button buttonCancel = (Button)findViewById(R.id.setPgateCancelButton);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        final Button buttonApply = (Button)findViewById(R.id.setPgateApplyButton);
        buttonApply.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int smsToGate = 0, smsFromGate = 0;
                if(cbEnableToSmsGate.isChecked()) smsToGate = 1;
                if(cbEnableFromSmsGate.isChecked()) smsFromGate = 1;

                String phoneNumber = etPhoneNumber.getText().toString().trim();
                // A number shorter than seven characters after trimming turns both switches off,
                // both in the saved values and on screen.
                if(phoneNumber.length() < 7)
                {
                    cbEnableToSmsGate.setChecked(false);
                    cbEnableFromSmsGate.setChecked(false);
                    smsToGate = 0;
                    smsFromGate = 0;
                }
                // Values outside 0..64999 are stored as 0, and the field is rewritten to show the
                // stored value.
                int defaultAirId = NativeLib.atoi(etDefaultAirId.getText().toString().trim());
                if(defaultAirId < 0 || defaultAirId > 64999)
                    defaultAirId = 0;
                etDefaultAirId.setText(String.valueOf(defaultAirId));

                SharedPreferences prefsExtSet = getSharedPreferences("hfp_ext_set", 0);
                SharedPreferences.Editor editor = prefsExtSet.edit();
                editor.putInt("i_smsgate", smsToGate);
                editor.putInt("i_sms_from_gate", smsFromGate);
                editor.putString("sms_phone", phoneNumber);
                editor.putInt("def_air_id", defaultAirId);
                // apply writes in the background; ch_counter is then written by a separate editor.
                editor.apply();

                try
                {
                    // Blocks the UI thread for 150 ms between the two writes.
                    Thread.sleep(150);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // A missing counter reads as 1 and 10000 wraps to 1, so the stored value stays in
                // 1..10000 and changes on every Apply.
                int chCounter = prefsExtSet.getInt("ch_counter", 1);
                chCounter++;
                if(chCounter > 10000)
                    chCounter = 1;
                SharedPreferences.Editor counterEditor = prefsExtSet.edit();
                counterEditor.putInt("ch_counter", chCounter);
                counterEditor.apply();
                // Permissions are requested only when a direction is on. A nonzero result means a
                // request was started, and GpsService.needReboot is set without waiting for the
                // user's answer.
                if(smsToGate != 0 || smsFromGate != 0)
                {
                    if(0 != checkAndSetSmsSendPermission())
                        GpsService.needReboot = true;
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(LOGTAG, "onResume ...");
        // Runs after onCreate and on each return to the screen, replacing whatever the views hold
        // with the saved values.
        SharedPreferences sharedPrefs = getSharedPreferences("hfp_ext_set", 0);
        if(sharedPrefs.getInt("i_smsgate", 0) != 0)
            cbEnableToSmsGate.setChecked(true);
        else
            cbEnableToSmsGate.setChecked(false);

        if(sharedPrefs.getInt("i_sms_from_gate", 0) != 0)
            cbEnableFromSmsGate.setChecked(true);
        else
            cbEnableFromSmsGate.setChecked(false);

        String phone = sharedPrefs.getString("sms_phone", "");
        etPhoneNumber.setText(phone);

        int defaultAirId = sharedPrefs.getInt("def_air_id", 0);
        // Uses the same 0..64999 range as Apply, so an out-of-range stored value shows as 0.
        if(defaultAirId < 0 || defaultAirId > 64999)
            defaultAirId = 0;
        etDefaultAirId.setText(String.valueOf(defaultAirId));
    }


    /**
     * Returns a bitmask: 1 for a missing SEND_SMS and 2 for a missing RECEIVE_SMS. When either is
     * missing it asks for both in one request; 0 means nothing was requested.
     */
    private int checkAndSetSmsSendPermission()
    {
        int returnVal = 0;
        if (ContextCompat.checkSelfPermission(PgateSetActivity.this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED)
            returnVal |= 1; //permission need set
        if (ContextCompat.checkSelfPermission(PgateSetActivity.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            returnVal |= 2; //permission need set
        if(returnVal == 0)
            return 0;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS},
                1157997593);
        return returnVal;
    }
}
