// Stands in for the bundled crypto library's AKGOST34310PrivateKey: a handle to a GOST 34.310 private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKGOST34310PrivateKey extends AKPrivateKey {

    public AKGOST34310PrivateKey(AKToken token, byte index) {
        super(token, index, "ECGOST34310");
    }
}
