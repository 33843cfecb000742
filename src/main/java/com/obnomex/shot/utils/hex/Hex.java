package com.obnomex.shot.utils.hex;

/**
 * Hexadecimal encoding of bytes.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: {0x0f, 0xa0} gives "0fa0".
     */
    public static char[] encodeHex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0, j = 0; i < data.length; i++) {
            out[j++] = DIGITS[(data[i] >> 4) & 0x0f];
            out[j++] = DIGITS[data[i] & 0x0f];
        }
        return out;
    }
}
