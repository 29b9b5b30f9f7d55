/*
 * Checks the signing provider end to end on key files from TestKeys. It covers certificate
 * reading, detached and attached CMS signing, and LocalCmsVerifier's verdicts. It also covers the
 * Russian wording of a wrong password and a mock provider that refuses every call.
 */
package kz.renlelia.signer.crypto

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kz.renlelia.signer.TestKeys
import kz.renlelia.signer.util.ErrorMessages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KalkanCryptoProviderTest {
    @get:Rule val dir = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun factoryProviderReadsAndSignsWithTrustedGostKey() = runBlocking {
        val key = Uri.fromFile(TestKeys.p12(dir.root, gost = true))
        val provider = CryptoProviderFactory.create(context)
        val info = provider.readCertificate(key, "secret1".toCharArray())
        // The IIN is the subject's SERIALNUMBER without its IIN prefix.
        assertEquals("900101300123", info.iin)
        assertEquals("ТЕСТОВ ТЕСТ", KalkanCryptoProvider.parseDn(info.subjectDn)["CN"])
        assertEquals("INDIVIDUAL", info.ownerType)
        val document = "договор".toByteArray()
        val cms = Base64.getDecoder().decode(provider.sign(key, "secret1".toCharArray(), document).cmsBase64)
        val verifier = LocalCmsVerifier(context)
        // The factory's sign makes a detached CMS, so verifying it needs the original bytes.
        assertTrue(verifier.needsOriginal(cms))
        val signer = verifier.verify(cms, document).signers.single()
        assertEquals(LocalCmsVerifier.Signer("ТЕСТОВ ТЕСТ", true, true, true), signer)
        // Other content checked against the same CMS fails, which shows the signature covers the
        // document.
        assertFalse(verifier.verify(cms, "другой".toByteArray()).signers.single().signatureValid)
    }

    @Test
    fun selfSignedKeyIsNotTrustedAndWrongPasswordIsWorded() = runBlocking {
        val key = Uri.fromFile(TestKeys.p12(dir.root, trusted = false))
        val cms = KalkanCryptoProvider(context).signLocal(key, "secret1".toCharArray(), "x".toByteArray(), attached = true)
        // The attached CMS carries its content, so no original is passed.
        val signer = LocalCmsVerifier(context).verify(Base64.getDecoder().decode(cms.cmsBase64), null).signers.single()
        assertTrue(signer.signatureValid)
        // A self-signed certificate gives a valid signature that is still not trusted.
        assertFalse(signer.trusted)
        // The wrong password surfaces as an exception that ErrorMessages words in Russian.
        val error = runCatching { KalkanCryptoProvider(context).readCertificate(key, "wrong".toCharArray()) }.exceptionOrNull()
        assertEquals("Неверный пароль ЭЦП", ErrorMessages.russian(error))
    }

    @Test
    fun mockProviderRefusesEveryCall() = runBlocking {
        val mock = MockCryptoProvider()
        // Every call must fail, whatever the arguments.
        assertTrue(runCatching { mock.readCertificate(Uri.EMPTY, CharArray(0)) }.isFailure)
        assertTrue(runCatching { mock.sign(Uri.EMPTY, CharArray(0), ByteArray(0)) }.isFailure)
    }
}
