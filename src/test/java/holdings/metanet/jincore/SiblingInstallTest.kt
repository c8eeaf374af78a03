package holdings.metanet.jincore

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import holdings.metanet.stubs.ReleaseHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SiblingInstallTest {
    @Test fun runOnceRefusesAllButJinSigned() = ReleaseHost().use { host ->
        val app = RuntimeEnvironment.getApplication()
        host.pointAt(app)
        val sha = "1427f75430c8a2b82272feef81a98ba555a4b1771ed4080e06529eafe0e53534"
        val apk = File(app.cacheDir, "sibling-${"jin-school".hashCode()}-5.apk")
        fun refusal(sha256: String = sha) = assertThrows(SecurityException::class.java) {
            SiblingInstall.runOnce(app, SiblingInstall.Target("jin-school", "School", 5, "/downloads/jin-os/apps/jin-school-5.apk", sha256, "holdings.metanet.jinschool"))
        }.message.also { assertFalse(apk.exists()) }
        // No 64-hex checksum: refused before any download (a download from a down host would fail otherwise).
        host.up = false
        for (s in listOf("", sha.drop(1), sha.replace('e', 'g'))) assertEquals("no signed checksum for School; refusing install", refusal(s))
        host.up = true
        assertEquals("School checksum mismatch; refusing install", refusal("0".repeat(64)))
        // The device can't read it (no archive reading set).
        assertEquals("School APK is unreadable; refusing install", refusal(sha.uppercase()))
        // A foreign-signed archive of another package meets the Jin signer pin; the changed cached file is fetched again first.
        shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = "holdings.metanet.jinledger"
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102"))) }
        })
        apk.writeText("changed")
        assertEquals("School is not signed by Jin; refusing install", refusal())
    }
}
