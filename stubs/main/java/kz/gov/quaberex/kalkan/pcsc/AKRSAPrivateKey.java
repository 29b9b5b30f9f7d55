// Stands in for the bundled crypto library's AKRSAPrivateKey: a handle to an RSA private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import java.security.PrivateKey;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKRSAPrivateKey implements PrivateKey {

    private final transient AKToken token;
    private final byte index;

    /** The key at index on token; the key itself never leaves the card. */
    public AKRSAPrivateKey(AKToken token, byte index) {
        this.token = token;
        this.index = index;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    /** None: the key cannot be exported. */
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
