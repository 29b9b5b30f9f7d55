// Stands in for the bundled crypto library's AKGOST3410_2015PrivateKey: a handle to a GOST 34.10-2015 private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKGOST3410_2015PrivateKey extends AKPrivateKey {

    public AKGOST3410_2015PrivateKey(AKToken token, byte index) {
        super(token, index, "ECGOST3410-2015");
    }
}
