// Stands in for the bundled crypto library's token key handles: a private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import java.security.PrivateKey;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public abstract class AKPrivateKey implements PrivateKey {

    private final transient AKToken token;
    private final byte index;
    private final String algorithm;

    /** The key at index on token; the key itself never leaves the card. */
    protected AKPrivateKey(AKToken token, byte index, String algorithm) {
        this.token = token;
        this.index = index;
        this.algorithm = algorithm;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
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
