/*
 * Robolectric tests of HfpUtils: the registration check, the hardware id format and its two check
 * symbols, the SMS permission check, crc16ccit, the RC4 keystream, DecodeToRaw and bytesToHex. The
 * registration test wraps the application context so that every preferences file it opens is
 * filled with a test name and serial. The hardware id test recomputes the CRC over the first 13
 * symbols and compares it with the last two.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HfpUtilsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkRegDataRefusesMissingOrWrongRegistration() throws Exception
    {
        // A one-element array so the anonymous context sees the serial changed by each loop pass.
        final String[] serial = {""};
        // whatever preferences checkRegData opens get the test's name and serial
        Context context = new ContextWrapper(app)
        {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode)
            {
                SharedPreferences prefs = super.getSharedPreferences(name, mode);
                // Written on every open, so whichever preferences name checkRegData uses holds
                // name TEST and the current serial.
                prefs.edit().putString("nam", "TEST").putString("ser", serial[0]).commit();
                return prefs;
            }
        };
        File devId = new File(app.getFilesDir(), "dev_id");
        // Both an empty serial and a 16-character serial that does not match must be refused.
        for (String ser : new String[]{"", "23456789ABCDEFGH"})
        {
            serial[0] = ser;
            // Recreated each pass because the failed check in the previous pass deleted it.
            devId.createNewFile();
            assertEquals(-1, HfpUtils.checkRegData("test", context));
            assertFalse(devId.exists());
        }
    }

    @Test
    public void getDeviceIdEndsHardwareIdWithCrc()
    {
        assertEquals(0, HfpUtils.getDeviceId("test", app));
        String id = HfpUtils.strHardwareId;
        // Three dash-separated groups of five symbols from the 32-symbol alphabet, 17 characters
        // in all.
        assertTrue(id, id.matches("[2-9A-HJ-NP-Z]{5}-[2-9A-HJ-NP-Z]{5}-[2-9A-HJ-NP-Z]{5}"));
        String sym = id.replace("-", "");
        // CRC of the table indices of the first 13 symbols, seeded with 0x57AE.
        int crc = 0x57AE;
        for (int j = 0; j < 13; j++)
            crc = HfpUtils.crc16ccit((byte) HfpUtils.SYMTABLE32.indexOf(sym.charAt(j)), crc);
        // The low five bits of the high byte give the 14th symbol, and the low five bits of the
        // low byte give the 15th.
        assertEquals(HfpUtils.SYMTABLE32.charAt((crc >> 8) & 0x1F), sym.charAt(13));
        assertEquals(HfpUtils.SYMTABLE32.charAt(crc & 0x1F), sym.charAt(14));
    }

    @Test
    public void checkSmsPermissionNeedsSendAndReceive()
    {
        assertFalse(HfpUtils.checkSmsPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        assertFalse(HfpUtils.checkSmsPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        assertTrue(HfpUtils.checkSmsPermission(app));
    }

    @Test
    public void crc16ccitIsKermitAndTableChecks()
    {
        int crc = 0;
        for (byte b : "123456789".getBytes())
            crc = HfpUtils.crc16ccit(b, crc);
        // The CRC of "123456789" must equal 0x2189.
        assertEquals(0x2189, crc);
        assertEquals(1079011264L, HfpUtils.crctabletest());
    }

    @Test
    public void rc4KeyStreamFollowsKey()
    {
        // RC4_Init must reset the static state, so the same key yields the same 16 bytes.
        assertArrayEquals(rc4("key one"), rc4("key one"));
        assertFalse(Arrays.equals(rc4("key one"), rc4("key two")));
    }

    private static byte[] rc4(String key)
    {
        HfpUtils.RC4_Init(key);
        byte[] stream = new byte[16];
        for (int i = 0; i < stream.length; i++)
            stream[i] = HfpUtils.RC4_GetByte();
        return stream;
    }

    @Test
    public void decodeToRawSkipsInvalidAndStopsAtMaxAndBytesToHex()
    {
        byte[] raw = new byte[4];
        // Eight characters yield only three values, so some are skipped, and the limit of 3 leaves
        // raw[3] untouched.
        assertEquals(3, HfpUtils.DecodeToRaw("2-a1Z0O9", raw, 3));
        assertArrayEquals(new byte[]{0, 8, 31, 0}, raw);
        assertEquals("00ff7a", HfpUtils.bytesToHex(new byte[]{0, (byte) 0xff, 0x7a}));
        // Null input gives an empty string rather than an exception.
        assertEquals("", HfpUtils.bytesToHex(null));
    }
}
