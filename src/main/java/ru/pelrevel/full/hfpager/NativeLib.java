package ru.pelrevel.full.hfpager;

public class NativeLib
{
    // As C's atoi: leading white space, an optional sign, then digits; 0 when there are none
    public static int atoi(String str)
    {
        int i = 0, len = str.length();
        long value = 0, sign = 1;
        while (i < len && Character.isWhitespace(str.charAt(i)))
            i++;
        if (i < len && (str.charAt(i) == '-' || str.charAt(i) == '+'))
        {
            if (str.charAt(i) == '-')
                sign = -1;
            i++;
        }
        for (; i < len && str.charAt(i) >= '0' && str.charAt(i) <= '9'; i++)
        {
            if (value <= Integer.MAX_VALUE)
                value = value * 10 + (str.charAt(i) - '0');
        }
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, sign * value));
    }
}
