/*
 * Tests the self-updater against ReleaseHost, a local release server, while Robolectric shadows
 * the package manager, installer and notifications. device sets the signer of the installed copy
 * and what the archive at update-2.apk reports, and work runs UpdateWorker to completion on the
 * calling thread. selfUpdate follows one update from the install-permission notice through the
 * committed session and the confirm screen to up to date; checkRules covers cached downloads, host
 * failures and which failures the worker retries; verifyRefusals drives UpdateVerify's checks
 * directly.
 */
package holdings.metanet.jincore

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestWorkerBuilder
import holdings.metanet.stubs.ReleaseHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(app.packageManager)
    /**
     * The shadow answers getPackageArchiveInfo for this path with whatever device configured,
     * whatever bytes the file holds.
     */
    private val apk = File(app.cacheDir, "update-2.apk")

    /** Our installed copy is signed by "us"; the downloaded archive reads as our version 2 signed by [signer]. */
    private fun device(signer: String) {
        // A SigningInfo holding one signature built from the bytes of s.
        fun si(s: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(s.toByteArray()))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = si("us")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; longVersionCode = 2; signingInfo = si(signer) })
    }

    /**
     * The executor runs each task inline, so doWork has finished all its work when it returns.
     */
    private fun work() = TestWorkerBuilder.from(app, UpdateWorker::class.java, { it.run() }).build().doWork()

    @Test fun selfUpdate() = ReleaseHost().use { host ->
        host.pointAt(app); device("us")
        // Installs not allowed: a notice, nothing committed.
        assertEquals(Result.success(), work())
        // single fails unless exactly one notification was posted.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // "android.text" is the key of Notification.EXTRA_TEXT.
        assertEquals("Allow installs from this app to install 1.1.", n.extras.getString("android.text"))
        assertEquals(0, app.packageManager.packageInstaller.mySessions.size)
        // Allowed: a committed session whose status reaches InstallReceiver, which starts the confirm screen.
        pm.setCanRequestPackageInstalls(true)
        assertEquals("installing 1.1", Updater.runOnce(app))
        // single also shows exactly one session was created; its id then serves as the request
        // code to look up the receiver's PendingIntent.
        val id = app.packageManager.packageInstaller.mySessions.single().sessionId
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // FLAG_NO_CREATE only finds an existing PendingIntent, giving null and so a
        // NullPointerException on send if the updater did not register one for InstallReceiver
        // under this session id.
        PendingIntent.getBroadcast(app, id, Intent(app, InstallReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        // Runs the queued broadcast so InstallReceiver handles it before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Installed at the manifest's version: up to date.
        pm.getInternalMutablePackageInfo(app.packageName).longVersionCode = 2
        assertEquals("up to date (1.0)", Updater.runOnce(app))
    }

    @Test fun verifyRefusals() {
        // The manifest's sha256 is in upper case, while the default candidate's is lower case and
        // passes.
        val m = JSONObject("""{"versionCode":2,"sha256":"AB"}""")
        // Defaults pass: package p, code 2 above installed 1, and a signer set {s, t} that
        // contains our s.
        fun v(pkg: String? = "p", code: Int = 2, signers: Set<String> = setOf("s", "t"), sha: String = "ab") =
            UpdateVerify.verify(m, "p", 1, setOf("s"), UpdateVerify.Apk(pkg, code, signers, sha))
        assertNull(v())
        // Each call changes one field of the passing defaults; a signer set lacking s, even an
        // empty one, is refused.
        assertEquals(
            listOf("APK is for q, not p", "APK is for null, not p", "APK versionCode 1 is not above 1",
                "APK versionCode 3 differs from the manifest", "APK signer does not match ours",
                "APK signer does not match ours", "APK sha256 differs from the manifest"),
            listOf(v("q"), v(null), v(code = 1), v(code = 3), v(signers = setOf("t")), v(signers = emptySet()), v(sha = "ac")),
        )
    }

    @Test fun checkRules() {
        val root = File(app.cacheDir, "host")
        val mf = File(root, "downloads/jin-os/JinOs.manifest.json")
        // The host root gets only the manifest, so no APK can be downloaded from it.
        File("stubs/release-host/downloads/jin-os/JinOs.manifest.json").copyTo(mf)
        // Gives the message of the exception f must throw.
        fun fails(f: () -> Unit) = assertThrows(Exception::class.java, f).message
        // This host serves the manifest but no APK: only a cached download can pass.
        ReleaseHost(root).use { host ->
            host.pointAt(app); device("us")
            // Installed version 2 is already the manifest's, so check returns null.
            assertNull(Updater.check(app, 2))
            // Other bytes at the download path are not taken as the update, so check tries the
            // origins and fails.
            apk.writeText("stale")
            assertEquals("APK download failed on every origin", fails { Updater.check(app, 1) })
            File("stubs/release-host/downloads/jin-os/JinOs.apk").copyTo(apk, true)
            // The real stub APK at that path passes without any download.
            assertEquals(2, Updater.check(app, 1)!!.versionCode)
            // A refusal deletes the download and is final for the worker; a host that is down is retried.
            device("them")
            // A foreign signer is a refusal: the worker reports success, not retry, and deletes
            // the file.
            assertEquals(Result.success(), work())
            assertFalse(apk.exists())
            host.up = false
            assertEquals("manifest HTTP 503", fails { Updater.check(app, 1) })
            assertEquals(Result.retry(), work())
            host.up = true
            // With versionCode 1 below installed 2, the version alone would give null, so this
            // failure shows the package is checked first.
            mf.writeText("""{"package":"other","versionCode":1}""")
            assertEquals("manifest is for another package", fails { Updater.check(app, 2) })
        }
        // Outside the use block the host is closed, so no origin answers at all.
        assertEquals("manifest HTTP 0 (no origin answered)", fails { Updater.check(app, 1) })
    }
}
