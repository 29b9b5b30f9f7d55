// Stands in for the bundled crypto library's Hex encoder: lowercase hex text to and from bytes.
package kz.gov.quaberex.kalkan.util.encoders;

public final class Hex {

    private Hex() {
    }

    public static String encodeStr(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }

    public static byte[] decode(String hex) {
        return org.bouncycastle.util.encoders.Hex.decode(hex);
    }
}
