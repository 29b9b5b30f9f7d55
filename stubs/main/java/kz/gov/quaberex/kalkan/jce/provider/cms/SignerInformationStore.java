// Stand-in for the bundled crypto library's SignerInformationStore: wraps BouncyCastle's.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The signers of a SignedData.
 */
public class SignerInformationStore {
    private final List<SignerInformation> signers = new ArrayList<>();

    SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        for (org.bouncycastle.cms.SignerInformation info : store.getSigners()) {
            signers.add(new SignerInformation(info));
        }
    }

    /** The signers, each a SignerInformation. */
    @SuppressWarnings("rawtypes")
    public Collection getSigners() {
        return signers;
    }
}
