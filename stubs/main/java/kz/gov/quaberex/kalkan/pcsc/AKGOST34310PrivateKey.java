// Stands in for the bundled crypto library's AKGOST34310PrivateKey: a handle to a GOST 34.310 private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import java.security.PrivateKey;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKGOST34310PrivateKey implements PrivateKey {

    private final transient AKToken token;
    private final byte index;

    /** The key at index on token; the key itself never leaves the card. */
    public AKGOST34310PrivateKey(AKToken token, byte index) {
        this.token = token;
        this.index = index;
    }

    @Override
    public String getAlgorithm() {
        return "ECGOST34310";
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
