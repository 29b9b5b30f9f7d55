// Stands in for the bundled crypto library's ByteUtils: the byte-array helpers the token drivers call.
package kz.gov.quaberex.kalkan.util;

public final class ByteUtils {

    private ByteUtils() {
    }

    /** A new array holding src[offset .. offset+length) in reverse order. */
    public static byte[] inverseCopyByte(byte[] src, int offset, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) out[i] = src[offset + length - 1 - i];
        return out;
    }

    /** The first index at or after from where pattern occurs in data, or -1; an empty pattern occurs at from. */
    public static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
            int k = 0;
            while (k < pattern.length && data[i + k] == pattern[k]) k++;
            if (k == pattern.length) return i;
        }
        return -1;
    }
}
