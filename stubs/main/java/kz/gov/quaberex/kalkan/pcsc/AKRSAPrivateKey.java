// Stands in for the bundled crypto library's AKRSAPrivateKey: a handle to an RSA private key that stays on a token.
package kz.gov.quaberex.kalkan.pcsc;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKRSAPrivateKey extends AKPrivateKey {

    public AKRSAPrivateKey(AKToken token, byte index) {
        super(token, index, "RSA");
    }
}
