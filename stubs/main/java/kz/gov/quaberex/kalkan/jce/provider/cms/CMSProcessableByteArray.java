// Stand-in for the bundled crypto library's CMSProcessableByteArray: wraps BouncyCastle's.
package kz.gov.quaberex.kalkan.jce.provider.cms;

import org.bouncycastle.cms.CMSTypedData;

/**
 * Content to sign, or the original document of a detached signature.
 */
public class CMSProcessableByteArray {
    final CMSTypedData content;

    public CMSProcessableByteArray(byte[] bytes) {
        this(new org.bouncycastle.cms.CMSProcessableByteArray(bytes));
    }

    CMSProcessableByteArray(CMSTypedData content) {
        this.content = content;
    }
}
