package me.torravio.netty.util;

import java.math.BigInteger;

public class MathUtil {

    // Gives the two's-complement bytes of a decimal number as hex digits, two per byte.
    public static String twosCompliment(String number) {
        StringBuilder hex = new StringBuilder();
        for (byte b : new BigInteger(number).toByteArray())
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
