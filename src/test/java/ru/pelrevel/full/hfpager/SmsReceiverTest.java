/*
 * Robolectric tests of the SMS receiver: pdu builds a real GSM SMS-DELIVER PDU, receive broadcasts
 * it as SMS_RECEIVED and drains the main looper, and the tx files show what was queued. Setup
 * creates MainActivity so the files directory is known, creates GpsService, and enables the gate
 * with a sender phone and default air id 777. The tests expect queueing only from the gate sender,
 * with the gate on, the service alive and a valid id.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest
{
    private static final String GATE = "+79161234567";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GpsService> service;

    @Before
    public void startGate()
    {
        // onCreate sets MainActivity's static files directory, without which nothing can be
        // queued.
        Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(GpsService.class).create();
        app.getSharedPreferences("hfp_ext_set", 0).edit().putInt("i_sms_from_gate", 1)
                .putString("sms_phone", "89161234567").putInt("def_air_id", 777).commit();
    }

    // a GSM SMS-DELIVER PDU from an international number, 7-bit text
    private static byte[] pdu(String from, String text)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drops the "+" and pads an odd digit count with F, so the digits pack into whole bytes.
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        // Zero-length SMSC field, then first octet 4.
        out.write(0);
        out.write(4);
        // Address length counts digits, not bytes.
        out.write(from.length() - 1);
        // 0x91 marks an international number.
        out.write(0x91);
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        // Protocol id 0 and data coding 0, the 7-bit default alphabet.
        out.write(0);
        out.write(0);
        out.write(new byte[]{0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        // Length is in characters (septets), not bytes.
        out.write(text.length());
        int acc = 0, n = 0;
        for (char c : text.toCharArray())
        {
            // Each 7-bit character is ORed in above the leftover bits, and every full byte is
            // emitted; "A" alone leaves 7 bits, which the tail write flushes as 0x41.
            acc |= c << n;
            for (n += 7; n >= 8; n -= 8, acc >>= 8)
                out.write(acc & 0xFF);
        }
        if (n > 0)
            out.write(acc);
        return out.toByteArray();
    }

    private void receive(Object... pdus)
    {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The receiver reads the PDUs as an Object array under "pdus".
        intent.putExtra("pdus", (Serializable) pdus);
        app.sendBroadcast(intent);
        // Runs the broadcast so the receiver finishes before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gateSmsIsQueuedForLeadingIdOrDefaultAirId() throws Exception
    {
        receive(pdu(GATE, "123 hello"));
        // The receiver shows the incoming text in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("123 hello"));
        receive(pdu(GATE, "no number"));
        receive(pdu(GATE, "45 split "), pdu(GATE, "message"));
        // A leading number becomes the destination, with 777 used when there is none; the two
        // parts are joined, and the text follows "$SMS:\r\n" with header flags "1 0".
        assertEquals(Arrays.asList("123 1 0\n$SMS:\r\nhello", "777 1 0\n$SMS:\r\nno number",
                "45 1 0\n$SMS:\r\nsplit message"), MainActivityTest.queued(app));
    }

    @Test
    public void otherSmsQueueNothing() throws Exception
    {
        // Each case must be refused: another sender, id 65000, blank text, the gate turned off,
        // and the service destroyed.
        receive(pdu("+79167654321", "123 hello"));
        receive(pdu(GATE, "65000 hello"));
        receive(pdu(GATE, "123   "));
        app.getSharedPreferences("hfp_ext_set", 0).edit().putInt("i_sms_from_gate", 0).commit();
        receive(pdu(GATE, "123 hello"));
        app.getSharedPreferences("hfp_ext_set", 0).edit().putInt("i_sms_from_gate", 1).commit();
        service.destroy();
        receive(pdu(GATE, "123 hello"));
        assertTrue(MainActivityTest.queued(app).isEmpty());
    }
}
