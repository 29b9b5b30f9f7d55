// Stands in for the bundled crypto library's AKGOST3410_2015PrivateKey: a handle to a GOST 34.10-2015 private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import java.security.PrivateKey;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKGOST3410_2015PrivateKey implements PrivateKey {

    private final transient AKToken token;
    private final byte index;

    /** The key at index on token; the key itself never leaves the card. */
    public AKGOST3410_2015PrivateKey(AKToken token, byte index) {
        this.token = token;
        this.index = index;
    }

    @Override
    public String getAlgorithm() {
        return "ECGOST3410-2015";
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
