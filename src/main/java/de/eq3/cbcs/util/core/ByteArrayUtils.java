package de.eq3.cbcs.util.core;

import java.util.HexFormat;

/**
 * Conversions between byte arrays, hex strings and numbers.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    /**
     * @param hex a hex string, e.g. "F00005"
     * @return its bytes, e.g. 3 bytes for "F00005"
     */
    public static byte[] getBytes(String hex) {
        // HexFormat accepts either case and throws IllegalArgumentException on odd length or
        // non-hex characters.
        return HexFormat.of().parseHex(hex);
    }

    /**
     * @param bytes  the bytes
     * @param offset index of the first byte
     * @param length number of bytes, at most 4
     * @return the big-endian int of those bytes
     * @throws InvalidParameterLengthException if length is over 4 or runs past the array
     */
    public static int readInt(byte[] bytes, int offset, int length) throws InvalidParameterLengthException {
        // Four bytes fill the int, so a first byte of 0x80 or more gives a negative value. For
        // example, FF FF FF FF is -1.
        if (length > 4 || offset + length > bytes.length) {
            throw new InvalidParameterLengthException(
                    String.format("cannot read %d bytes at %d of %d", length, offset, bytes.length));
        }
        // A length of 0 returns 0.
        int value = 0;
        for (int i = offset; i < offset + length; i++) {
            // The & 0xFF stops sign extension, so byte 0xF0 adds 240, not -16.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
