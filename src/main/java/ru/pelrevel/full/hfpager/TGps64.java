package ru.pelrevel.full.hfpager;

// Packs a station's position into 23 characters of HfpUtils.KG_BASE64_TABLE, six bits each:
// id 16, time in seconds 32, (latitude + 90) and (longitude + 180) in millionths of a degree 28 and 29,
// accuracy in metres 16 (clamped to 0..65535), CRC-16 of the bytes before it 16, one zero bit.
public class TGps64
{
    private byte[] bits;
    private int bitPos;

    private void putBits(long value, int count)
    {
        for (int n = count - 1; n >= 0; n--, bitPos++)
            if (((value >> n) & 1) != 0)
                bits[bitPos >> 3] |= (byte) (0x80 >> (bitPos & 7));
    }

    public String Encode(int id, long timeSec, double lat, double lon, double accuracy)
    {
        if (!(lat >= -90 && lat <= 90) || !(lon >= -180 && lon <= 180))
            return "";
        bits = new byte[18];
        bitPos = 0;
        putBits(id, 16);
        putBits(timeSec, 32);
        putBits(Math.round((lat + 90) * 1e6), 28);
        putBits(Math.round((lon + 180) * 1e6), 29);
        putBits(Math.round(Math.min(Math.max(accuracy, 0), 65535)), 16);
        int crc = 0;
        for (int n = 0; n < 16; n++)
            crc = HfpUtils.crc16ccit(bits[n], crc);
        putBits(crc, 16);
        StringBuilder sb = new StringBuilder();
        for (int n = 0; n < 23 * 6; n += 6)
        {
            int v = 0;
            for (int k = n; k < n + 6; k++)
                v = (v << 1) | ((bits[k >> 3] >> (7 - (k & 7))) & 1);
            sb.append(HfpUtils.KG_BASE64_TABLE.charAt(v));
        }
        return sb.toString();
    }
}
