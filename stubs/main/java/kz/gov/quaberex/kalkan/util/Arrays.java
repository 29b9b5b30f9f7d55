// Stands in for the bundled crypto library's Arrays: the array helper the token drivers call.
package kz.gov.quaberex.kalkan.util;

public final class Arrays {

    private Arrays() {
    }

    /** Reverses data in place. */
    public static void reverse(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte b = data[i];
            data[i] = data[j];
            data[j] = b;
        }
    }
}
