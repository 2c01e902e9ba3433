/*
 * Static helpers for device identity and license checking, plus a table-driven CRC-16, a keyed
 * RC4-style byte generator and a 32-symbol text codec. getDeviceId hashes Android and build
 * properties into a 15-symbol id and stores it in the shared static HardwareId and strHardwareId.
 * checkRegData calls getDeviceId first and uses that id to pick a preferences file. It then checks
 * the stored name, serial and activation strings with CRC checks over symbols decoded by
 * DecodeToRaw, and writes or deletes the dev_id file according to the outcome. The RC4 methods
 * share one static state, so RC4_Init must run before RC4_GetByte and every caller draws from the
 * same stream.
 */
package ru.pelrevel.full.hfpager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Calendar;

public class HfpUtils
{	
	public static final String SYMTABLE32 = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
	/**
	 * Each symbol of SYMTABLE32 appears twice in a row (upper then lower case for letters, doubled
	 * for digits), so DecodeSym halves the index and both cases decode to the same value.
	 */
	public static final String SymTableEx = "2233445566778899AaBbCcDdEeFfGgHhJjKkLlMmNnPpQqRrSsTtUuVvWwXxYyZz";
	public static final String KG_BASE64_TABLE = "V9$QsP#ZYucFMGw8y1e/EnA75B0TkLv2RmxqpNj@g-HrOh*to3U_lbiJ6az)C?d(f";
    private static final String SALT_ENCODED = "52OtE3o_9CLu3WghrERUjrfmiNA=";
    /**
     * getDeviceId replaces this with a 15-byte array of 5-bit values; checkRegData reads only its
     * first 15 bytes.
     */
    public static byte[] HardwareId = {0x1D,0x1D,0x1D,0x1D,0x1D, 0x1D,0x1D,0x1D,0x1D,0x1D, 0x1D,0x1D,0x1D,0x1D,0x1D, 0x1D,0x1D,0x1D,0x1D,0x1D, 0x1D,0x1D,0x1D,0x1D,0x1D};
    public static String strHardwareId = "XXXXX-XXXXX-XXXXX-XXXXX-XXXXX";
    private final static String LOGTAG = "hfpagerUtils";
    /**
     * Stream state for RC4_GetByte, set up by RC4_Init and advanced on every call.
     */
    private static int RC4_J;
    private static int RC4_I;
    private static byte[] RC4_State = new byte[256];
    
    public static void RC4_Init(String key)
    {
        // Key bytes use the platform default charset, so a non-ASCII key can give a different
        // stream under a different default.
        byte [] b = key.getBytes();
        RC4_Init(b, b.length);
    }

    /**
     * Fills a 256-byte buffer with i+13 and, when len > 0, XORs each entry with (key byte + len)
     * mod 256, cycling through the first len key bytes. It then runs a permutation pass over
     * RC4_State with that buffer. With len 0 the key is ignored and the buffer holds only i+13. It
     * reads inKey[0..len-1], so len must not exceed inKey.length.
     */
    public static void RC4_Init(byte[] inKey, int len)
    {
        int i, k;
        byte[] buffer = new byte[256];
        // j counts the key bytes left in the current cycle; when it reaches 0, k wraps back to the
        // first key byte.
        int j = len;
        k = 0;
        for (i = 0; i < 256; ++i) {
            RC4_State[i] = (byte)i;
            buffer[i] = (byte)((i+13) & 0xff);
            if(len > 0)
            {
                buffer[i] = (byte)(((buffer[i] & 0xff) ^ (((inKey[k] & 0xff) + len) & 0xff)) & 0xff);
                j--;
                if (j == 0) {
                    j = len;
                    k = 0;
                } else {
                    ++k;
                }
            }
        }
        RC4_J = 0;
        RC4_I = 0;
        // key scheduling uses a local index, RC4_J stays 0
        k = 0;
        for (i = 0; i < 256; ++i) {
            k = ((k + (RC4_State[i] & 0xff) + (buffer[i] & 0xff)) & 0xff);
            byte b = RC4_State[i];
            RC4_State[i] = RC4_State[k];
            RC4_State[k] = b;
        }
    }

    /**
     * Advances I, adds State[I] to J, swaps the two entries and returns State[(State[I]+State[J])
     * mod 256]. Each call changes the shared state, so the output depends on every earlier call
     * since the last RC4_Init.
     */
    public static byte RC4_GetByte()
    {
        RC4_I = ((RC4_I + 1) & 0xff);
        RC4_J = ((RC4_J + (RC4_State[RC4_I] & 0xff)) & 0xff);
        byte b = RC4_State[RC4_I];
        RC4_State[RC4_I] = RC4_State[RC4_J];
        RC4_State[RC4_J] = b;
        int q = ((RC4_State[RC4_I] & 0xff) + (RC4_State[RC4_J] & 0xff)) & 0xff;
        return RC4_State[q];
    }
    
	private final static short crc_ccitt_table[] = { (short) 0x0000, (short) 0x1189,
		(short) 0x2312, (short) 0x329b, (short) 0x4624, (short) 0x57ad,
		(short) 0x6536, (short) 0x74bf, (short) 0x8c48, (short) 0x9dc1,
		(short) 0xaf5a, (short) 0xbed3, (short) 0xca6c, (short) 0xdbe5,
		(short) 0xe97e, (short) 0xf8f7, (short) 0x1081, (short) 0x0108,
		(short) 0x3393, (short) 0x221a, (short) 0x56a5, (short) 0x472c,
		(short) 0x75b7, (short) 0x643e, (short) 0x9cc9, (short) 0x8d40,
		(short) 0xbfdb, (short) 0xae52, (short) 0xdaed, (short) 0xcb64,
		(short) 0xf9ff, (short) 0xe876, (short) 0x2102, (short) 0x308b,
		(short) 0x0210, (short) 0x1399, (short) 0x6726, (short) 0x76af,
		(short) 0x4434, (short) 0x55bd, (short) 0xad4a, (short) 0xbcc3,
		(short) 0x8e58, (short) 0x9fd1, (short) 0xeb6e, (short) 0xfae7,
		(short) 0xc87c, (short) 0xd9f5, (short) 0x3183, (short) 0x200a,
		(short) 0x1291, (short) 0x0318, (short) 0x77a7, (short) 0x662e,
		(short) 0x54b5, (short) 0x453c, (short) 0xbdcb, (short) 0xac42,
		(short) 0x9ed9, (short) 0x8f50, (short) 0xfbef, (short) 0xea66,
		(short) 0xd8fd, (short) 0xc974, (short) 0x4204, (short) 0x538d,
		(short) 0x6116, (short) 0x709f, (short) 0x0420, (short) 0x15a9,
		(short) 0x2732, (short) 0x36bb, (short) 0xce4c, (short) 0xdfc5,
		(short) 0xed5e, (short) 0xfcd7, (short) 0x8868, (short) 0x99e1,
		(short) 0xab7a, (short) 0xbaf3, (short) 0x5285, (short) 0x430c,
		(short) 0x7197, (short) 0x601e, (short) 0x14a1, (short) 0x0528,
		(short) 0x37b3, (short) 0x263a, (short) 0xdecd, (short) 0xcf44,
		(short) 0xfddf, (short) 0xec56, (short) 0x98e9, (short) 0x8960,
		(short) 0xbbfb, (short) 0xaa72, (short) 0x6306, (short) 0x728f,
		(short) 0x4014, (short) 0x519d, (short) 0x2522, (short) 0x34ab,
		(short) 0x0630, (short) 0x17b9, (short) 0xef4e, (short) 0xfec7,
		(short) 0xcc5c, (short) 0xddd5, (short) 0xa96a, (short) 0xb8e3,
		(short) 0x8a78, (short) 0x9bf1, (short) 0x7387, (short) 0x620e,
		(short) 0x5095, (short) 0x411c, (short) 0x35a3, (short) 0x242a,
		(short) 0x16b1, (short) 0x0738, (short) 0xffcf, (short) 0xee46,
		(short) 0xdcdd, (short) 0xcd54, (short) 0xb9eb, (short) 0xa862,
		(short) 0x9af9, (short) 0x8b70, (short) 0x8408, (short) 0x9581,
		(short) 0xa71a, (short) 0xb693, (short) 0xc22c, (short) 0xd3a5,
		(short) 0xe13e, (short) 0xf0b7, (short) 0x0840, (short) 0x19c9,
		(short) 0x2b52, (short) 0x3adb, (short) 0x4e64, (short) 0x5fed,
		(short) 0x6d76, (short) 0x7cff, (short) 0x9489, (short) 0x8500,
		(short) 0xb79b, (short) 0xa612, (short) 0xd2ad, (short) 0xc324,
		(short) 0xf1bf, (short) 0xe036, (short) 0x18c1, (short) 0x0948,
		(short) 0x3bd3, (short) 0x2a5a, (short) 0x5ee5, (short) 0x4f6c,
		(short) 0x7df7, (short) 0x6c7e, (short) 0xa50a, (short) 0xb483,
		(short) 0x8618, (short) 0x9791, (short) 0xe32e, (short) 0xf2a7,
		(short) 0xc03c, (short) 0xd1b5, (short) 0x2942, (short) 0x38cb,
		(short) 0x0a50, (short) 0x1bd9, (short) 0x6f66, (short) 0x7eef,
		(short) 0x4c74, (short) 0x5dfd, (short) 0xb58b, (short) 0xa402,
		(short) 0x9699, (short) 0x8710, (short) 0xf3af, (short) 0xe226,
		(short) 0xd0bd, (short) 0xc134, (short) 0x39c3, (short) 0x284a,
		(short) 0x1ad1, (short) 0x0b58, (short) 0x7fe7, (short) 0x6e6e,
		(short) 0x5cf5, (short) 0x4d7c, (short) 0xc60c, (short) 0xd785,
		(short) 0xe51e, (short) 0xf497, (short) 0x8028, (short) 0x91a1,
		(short) 0xa33a, (short) 0xb2b3, (short) 0x4a44, (short) 0x5bcd,
		(short) 0x6956, (short) 0x78df, (short) 0x0c60, (short) 0x1de9,
		(short) 0x2f72, (short) 0x3efb, (short) 0xd68d, (short) 0xc704,
		(short) 0xf59f, (short) 0xe416, (short) 0x90a9, (short) 0x8120,
		(short) 0xb3bb, (short) 0xa232, (short) 0x5ac5, (short) 0x4b4c,
		(short) 0x79d7, (short) 0x685e, (short) 0x1ce1, (short) 0x0d68,
		(short) 0x3ff3, (short) 0x2e7a, (short) 0xe70e, (short) 0xf687,
		(short) 0xc41c, (short) 0xd595, (short) 0xa12a, (short) 0xb0a3,
		(short) 0x8238, (short) 0x93b1, (short) 0x6b46, (short) 0x7acf,
		(short) 0x4854, (short) 0x59dd, (short) 0x2d62, (short) 0x3ceb,
		(short) 0x0e70, (short) 0x1ff9, (short) 0xf78f, (short) 0xe606,
		(short) 0xd49d, (short) 0xc514, (short) 0xb1ab, (short) 0xa022,
		(short) 0x92b9, (short) 0x8330, (short) 0x7bc7, (short) 0x6a4e,
		(short) 0x58d5, (short) 0x495c, (short) 0x3de3, (short) 0x2c6a,
		(short) 0x1ef1, (short) 0x0f78 };    
	
	//get CRC-CCITT16
	
	public static int crc16ccit(byte oneByte, int crc)
	{
		int nTemp;
		// Table-driven update for one byte. The & 0xFF keeps the index in 0..255 even when a
		// negative byte sign-extends, and the result is cut to 16 bits so calls can be chained.
		// Callers pass a seed as crc and feed the bytes in order.
		nTemp = (crc ^ oneByte) & 0xFF;
		crc = (crc_ccitt_table[nTemp] & 0xFFFF) ^ (crc >> 8);
		return crc & 0xFFFF;
	}

	/**
	 * Weights each table entry by its 1-based position and sums the results, so the total changes
	 * if any entry is altered or two entries trade places.
	 */
	public static long crctabletest()  //implemeted to check table
	{
		int n;
		long x = 0;
		for(n=0; n<256; n++)
			x = x + (n+1) * ((long)crc_ccitt_table[n] & 0x0FFFF);
		return x;
	}
	
	/**
	 * True only when both SEND_SMS and RECEIVE_SMS are granted.
	 */
	public static boolean checkSmsPermission(Context context) {
		int permissionCheckSend = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS);
		if(permissionCheckSend != PackageManager.PERMISSION_GRANTED)
			return false;
		int permissionCheckRecv = ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS);
		if(permissionCheckRecv != PackageManager.PERMISSION_GRANTED)
			return false;
		return true;
	}

    /**
     * Returns licId (1..65500) on a valid registration and -1 when the stored data fails any
     * check. It returns -1000 when getDeviceId fails, -1001 without SHA-1, and -1002 or -1003 when
     * dev_id cannot be opened or written.
     */
    public static int checkRegData(String tag, Context context)
    {
        // Must run first: it sets HardwareId, which names the preferences file and may enter the
        // activation CRC.
        if(getDeviceId(tag, context) != 0)
            return -1000;        
        MessageDigest messageDigest = null;
        try
        {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (Exception e)
        {
            Log.e(tag, "MessageDigest exception: " + e.toString());
            return -1001;
        }
        // The preferences file name comes from SHA-1 over the decoded salt and the 15 id bytes.
        // The 20 digest bytes encode to 28 URL-safe Base64 characters, of which the first 26 are
        // kept, so each device id reads its own file.
        byte[] salt = Base64.decode(SALT_ENCODED, Base64.URL_SAFE | Base64.NO_WRAP);
        messageDigest.reset();
        messageDigest.update(salt);
        messageDigest.update(HardwareId, 0, 15);
        byte[] digestHw15 = messageDigest.digest();

        String devskey = Base64.encodeToString(digestHw15, Base64.URL_SAFE | Base64.NO_WRAP);
        String d2 = devskey.substring(0,26);
        
        SharedPreferences preferences = null;
        preferences = context.getSharedPreferences("[" + d2 + "]", 0);
        // Missing keys read as empty strings; an empty serial decodes to 0 symbols and fails the
        // length check.
        final String name = preferences.getString("nam", "");
        final String serial = preferences.getString("ser", "");
        final String activation = preferences.getString("act", "");

        // The name must be printable ASCII (32..126); an empty name passes this loop.
        boolean boollic = true;
        int n, nameLen = name.length();
        for(n = 0; n < nameLen; n++)
        {
            int i = name.charAt(n) & 0x0ffff;
            if(i < 32)
                boollic = false;
            if(i > 126)
                boollic = false;
        }
        byte []descbuff = new byte[20];
        if(boollic)
        {
            // With MaxLen 17, an over-long serial returns 17, so only exactly 16 symbols pass.
            // Hyphens and other characters outside the symbol set are skipped.
            int regsize = DecodeToRaw(serial, descbuff, 17);
            if(regsize == 16)
            {
                int crc16 = 0x57AE;
                // The last two serial symbols must equal bits 8..12 and 0..4 of the CRC over the
                // first 14.
                for(n=0; n<14; n++) crc16 = crc16ccit(descbuff[n], crc16);
                int ch1 = (crc16 >> 8) & 0x1f;
                int ch2 = (crc16     ) & 0x1f;
                if(ch1 != descbuff[14])
                    boollic = false;
                if(ch2 != descbuff[15])
                    boollic = false;
            } else
            {
                boollic = false;
            }
        }

        int licId = 0;
        int callSigFlag = 0;
        int expMonth = 0;
        int checkFlag = 0;
        int lifeTimeFlag = 0;
        
        int l;
        int i5_0, i5_1, i5_2, i5_3, i5_4, i5_5, i5_6, i5_7, i5_8, i5_9, i5_10, i5_11, i5_12, i5_13, i5_14, i5_15;

        if(boollic)
        {
            i5_0 = descbuff[0] & 0x1f;
            i5_1 = descbuff[1] & 0x1f;
            i5_2 = descbuff[2] & 0x1f;
            i5_3 = descbuff[3] & 0x1f;
            i5_4 = descbuff[4] & 0x1f;
            i5_5 = descbuff[5] & 0x1f;
            i5_6 = descbuff[6] & 0x1f;
            i5_7 = descbuff[7] & 0x1f;
            i5_8 = descbuff[8] & 0x1f;
            i5_9 = descbuff[9] & 0x1f;
            i5_10 = descbuff[10] & 0x1f;
            i5_11 = descbuff[11] & 0x1f;
            i5_12 = descbuff[12] & 0x1f;
            i5_13 = descbuff[13] & 0x1f;
            i5_14 = descbuff[14] & 0x1f;
            i5_15 = descbuff[15] & 0x1f;
         
            // Symbols 0..3 form a 20-bit value: the low 16 bits are licId, bit 16 is checkFlag,
            // bit 17 is callSigFlag and bit 19 is lifeTimeFlag. Example: symbols 16,0,0,1 give
            // (16<<15)|1 = 0x80001, so licId 1 with only lifeTimeFlag set.
            int j = i5_3 | (i5_2<<5) | (i5_1<<10) | (i5_0<<15);
            licId = j & 0xFFFF;
            checkFlag = (j >> 16) & 0x01;
            
            callSigFlag = (j >> 17) & 0x01;
            lifeTimeFlag = (j >> 19) & 0x01;
            l = (i5_4 << 15) | (i5_5 << 10) | (i5_6 << 5) | i5_7;
            // monthKey takes bits 16..19 of symbols 8..11, which are the top four bits of symbol
            // 8. monthCode takes bits 10..19 of symbols 12..15, which are symbols 12 and 13.
            int monthKey = (((i5_8 << 15) | (i5_9 << 10) | (i5_10 << 5) | i5_11) >> 16) & 0x0F;
            int monthCode = (((i5_12 << 15) | (i5_13 << 10) | (i5_14 << 5) | i5_15) >> 10) & 0x3FF;
            
            // expMonth counts months from January 2000, 0 means no expiry
            expMonth = ((monthCode << 2) ^ (((l >> 12) & 0xFF) ^ (l & 0x0FFF) ^ monthKey)) & 0x0FFF;
            // expMonth is cut to 12 bits. Records without lifeTimeFlag are rejected outright.
            if(lifeTimeFlag != 0)
            {
                if(licId < 1 || licId > 65500)
                    boollic = false;
                if(expMonth > 0)
                {
                    // Splits expMonth into a year and a 1-based month: expMonth 27 gives
                    // 2000+27/12 = 2002 and 27%12+1 = 4. The check fails once the current year is
                    // later, or the year matches and the month is later, so the expiry month
                    // itself still passes.
                    int licAdatePar = expMonth / 12;
                    licAdatePar += 2000;
                    int licAdateMnt = expMonth % 12 + 1;
                    Calendar calendar = Calendar.getInstance();
                    int calMont, calyear;
                    // Calendar.MONTH is 0-based, hence the +1 to match licAdateMnt.
                    calMont = calendar.get(Calendar.MONTH)+1;
                    calyear = calendar.get(Calendar.YEAR);
                    if(calyear > licAdatePar)
                        boollic = false;
                    else
                        if(calyear == licAdatePar)
                            if(calMont > licAdateMnt)
                                boollic = false;
                }
                byte [] desclick = new byte[32];
                // Same rule as the serial: exactly 27 symbols are needed, and MaxLen 28 catches
                // longer input.
                int liccsize = DecodeToRaw(activation, desclick, 28);
                if(liccsize != 27)
                    boollic = false;
                else
                {
                    int k;
                    int crc16 = 0x5E79;
                    // With callSigFlag set, the low byte of each name character above 32 enters
                    // the CRC. Spaces and control characters do not change the result, but any
                    // other edit or case change does.
                    if(callSigFlag != 0)
                    {
                        nameLen = name.length();
                        for(k = 0; k < nameLen; k++)
                        {
                            int b = name.charAt(k) & 0x0FF;
                            if(b > 32)
                                crc16 = crc16ccit((byte)b, crc16);
                        }
                    }
                    // With checkFlag set, the 15 id bytes enter the CRC, tying the activation to
                    // this device id.
                    if(checkFlag != 0)
                    {
                        for(k = 0; k < 15; k++)
                            crc16 = crc16ccit(HardwareId[k], crc16);
                    }            
                    // Then come the 16 serial symbols and the first 25 activation symbols; the
                    // last two activation symbols must equal bits 8..12 and 0..4 of the result.
                    for(k = 0; k < 16; k++)
                        crc16 = crc16ccit(descbuff[k], crc16);
                    for(k = 0; k < 25; k++)
                        crc16 = crc16ccit(desclick[k], crc16);
                    n = (crc16 >> 8) & 0x1F;
                    if(desclick[25] != n) 
                        boollic = false;
                    n = crc16 & 0x1F;
                    if(desclick[26] != n) 
                        boollic = false;
                }            
            }
            else
                boollic = false;
        }

        // On any failure the saved dev_id file is removed; errors from the delete are ignored.
        if(boollic == false)
        {
            File appDir = context.getFilesDir();
            File file = new File(appDir, "dev_id");
            try { file.delete();} catch (Exception e) { }
            return -1;
        }

        // An open failure leaves fos null and is reported as -1002.
        FileOutputStream fos = null;
        try
        {
            File appDir = context.getFilesDir();
            appDir.mkdirs();
            File file = new File(appDir, "dev_id");
            fos = new FileOutputStream(file);
        }
        catch (Exception e )
        {
        }
        if ( null == fos )
        {
            Log.e(tag, "dev_id file open error! ");
            return -1002;
        }
        boolean boolfail = true;
        try
        {
            // Only the 15 id bytes are written, replacing any earlier dev_id content.
            fos.write(HardwareId, 0, 15);
            fos.flush();
            fos.close();
            Log.i(LOGTAG, "dev_id file saved ");
            boolfail = false;
        }
        catch(Exception e)
        {
        }
        if(boolfail)
        {
            Log.e(tag, "dev_id file write error! ");
            return -1003;
        }
        return licId;
    }

    /**
     * Hashes ANDROID_ID, the serial, MANUFACTURER, MODEL, BRAND and BOARD in that order. Each
     * value is encoded with the default charset and replaced by a fixed placeholder when it is
     * null or throws. The result goes into HardwareId and strHardwareId; the method returns -1
     * only when SHA-1 is unavailable, else 0.
     */
    public static int getDeviceId(String tag, Context context )
	{ // 0: OK, -1: error
		String string="";
		final String androidId;
		String sysmanufactuer6, sysmodel7, sysbrand8, sysboard9;
		Charset charset = Charset.defaultCharset();
		MessageDigest messageDigest = null;
		try
		{
			messageDigest = MessageDigest.getInstance("SHA-1");
		} catch (Exception e)
		{
			Log.i(tag, "MessageDigest exception: " + e.toString());
			return -1;
		}
		messageDigest.reset();

		String androidId_this = "x";

		try {
			androidId_this = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.i(tag, "ANDROID_ID exception: " + e.toString());
		}
		if(androidId_this == null)
				androidId_this = "x";
		androidId = androidId_this;

		messageDigest.update(androidId.getBytes(charset));
		// The serial enters the hash only in this case, so the same device yields a different id
		// depending on MainActivity.devIdExists.
		if(MainActivity.devIdExists == false)
		{
			String serialNumber = "xx";
			String serialNumber_this = null;

			try
			{
				// Build.getSerial can throw a SecurityException without phone-state permission;
				// the catch then keeps the placeholder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					serialNumber_this = Build.getSerial();
				else
					serialNumber_this = Build.SERIAL;
			} catch (Exception e)
			{
				Log.i(tag, "getSerial exception: " + e.toString());
			}
			if(serialNumber_this == null)
				serialNumber_this = "xx";
			serialNumber = serialNumber_this;
			messageDigest.update(serialNumber.getBytes(charset));
		}
		
		String str1 = "xxx";
		try
		{
			sysmanufactuer6 = Build.MANUFACTURER;
		} catch (Exception e)
		{
			Log.i(tag, "MANUFACTURER exception: " + e.toString());
			sysmanufactuer6 = str1;
		}
		if(sysmanufactuer6 == null)
			sysmanufactuer6 = str1;
		messageDigest.update(sysmanufactuer6.getBytes(charset));

		String str = "xxxx";
		try
		{
			sysmodel7 = Build.MODEL;
		} catch (Exception e)
		{
			Log.i(tag, "MODEL exception: " + e.toString());
			sysmodel7 = str;
		}

		if(sysmodel7 == null)
			sysmodel7 = str;
		messageDigest.update(sysmodel7.getBytes(charset));

		String str2 = "xxxxx";
		try
		{
			sysbrand8 = Build.BRAND;
		} catch (Exception e)
		{
			Log.i(tag, "BRAND exception: " + e.toString());
			sysbrand8 = str2;
		}
		if(sysbrand8 == null)
				sysbrand8 = str2;
		messageDigest.update(sysbrand8.getBytes(charset));

		String str3 = "xxxxxx";
		try
		{
			sysboard9 = Build.BOARD;
		} catch (Exception e)
		{
			Log.i(tag, "BOARD exception: " + e.toString());
			sysboard9 = str3;
		}
		if(sysboard9 == null)
			sysboard9 = str3;
		messageDigest.update(sysboard9.getBytes(charset));

		byte[] digest = messageDigest.digest();
		Log.i(tag, "digest: " + bytesToHex(digest));
        // The first 13 digest bytes are cut to 5 bits and chained through the CRC. The two check
        // symbols hold CRC bits 8..12 and 0..4, the same scheme checkRegData applies to the
        // serial.
        int j, crc = 0x57AE;
        byte []h15 = new byte[15];
        for(j = 0; j < 13; j++)
        {
            h15[j] = (byte)(digest[j] & 0x1F);
            crc = crc16ccit(h15[j], crc);
        }
        h15[13] = (byte)((crc >> 8) & 0x1F);
        h15[14] = (byte)(crc & 0x1F);

        // Renders the 15 symbols as three groups of five: hyphens follow indexes 4 and 9, giving
        // 17 characters.
        for(j=0; j<15; j++)
        {
            string = string + SYMTABLE32.charAt(h15[j] & 0x1F);
            if(j == 4 || j == 9) string = string + "-";
        }
        Log.i(tag, "digest15Str: "+string);
        // Replaces the shared statics, which checkRegData reads right after this call.
        HardwareId = h15;
        strHardwareId = string;

		{
			return 0;
		}
	}

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes two lowercase hex digits per byte, high nibble first: byte -1 gives "ff" and 0x0A
     * gives "0a". Null or empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes)
    {
        if(bytes == null)
            return "";
        int j, v, N = bytes.length;
        if(N < 1)
            return "";
        char[] hexChars = new char[N * 2];
        for (j = 0; j < N; j++)
        {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
	/**
	 * Accepts only characters in '2'..'9', 'A'..'Z' and 'a'..'z' that also appear in SymTableEx,
	 * so 0, 1, I, O, i and o are refused.
	 */
	public static boolean IsSymbolValid(int x) 
	{
		if(x < '2') return false;
		if(x > '9' && x < 'A') return false;
		if(x > 'Z' && x < 'a') return false;
		if(x > 'z') return false;
		return DecodeSym(x) >= 0;
	}

	public static int DecodeSym(int x) 
	{
		int j;
		// Example: 'A' sits at index 16 and 'a' at 17, and both halve to 8, matching 'A' at
		// position 8 of SYMTABLE32. Any character not in the table gives -1.
		j = SymTableEx.indexOf(x);
		if(j < 0) return -1;
		j = j / 2;
		return j;
	}

	/**
	 * Decodes symbols into 5-bit values in realdata, skipping characters that are not symbols, and
	 * returns the count stored. Decoding stops once MaxLen values are stored and another symbol
	 * follows, so a return of MaxLen means the input may be longer. realdata must hold at least
	 * MaxLen bytes.
	 */
	public static int DecodeToRaw(String strIn, byte []realdata, int MaxLen)
	{
		int j, k, base32len = strIn.length(), recIdx = 0;
		for(j=0; j<base32len; j++)
		{
			k = strIn.charAt(j) & 0x0FFFF;
			if(!IsSymbolValid(k)) continue;
			k = DecodeSym(k);
            if(k < 0) continue;
			if(recIdx >= MaxLen) return recIdx;
			realdata[recIdx++] = (byte)(k & 0x1F);
		}
		return recIdx;
	}
}
