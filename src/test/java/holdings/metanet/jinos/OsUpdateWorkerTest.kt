/*
 * Runs OsUpdateWorker against ReleaseHost with an installed jin-browser carrying another key, and
 * checks that the worker leaves that package untouched and logs nothing, then returns retry once
 * the host is down.
 */
package holdings.metanet.jinos

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import holdings.metanet.stubs.ReleaseHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OsUpdateWorkerTest {
    @Test fun leavesForeignSignedAppsAloneAndRetriesWhenIndexIsDown() = ReleaseHost().use { host ->
        val app = RuntimeEnvironment.getApplication()
        host.pointAt(app)
        // jin-browser 1 is installed but signed by a foreign key: not a Jin install, so index build 3 is not fetched.
        val pkg = "holdings.metanet.jinbrowser"
        // Registers the package with the shadow package manager, standing in for an installed app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; longVersionCode = 1
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0badc0de"))) }
        })
        // Builds a new worker for each call.
        val work = { TestListenableWorkerBuilder.from(app, OsUpdateWorker::class.java).build().doWork() }
        assertEquals(Result.success(), work())
        // No JinOs log lines: no fetch or refusal was reached for this package.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("JinOs").map { it.msg })
        // Still at version 1, so index build 3 was not installed over it.
        assertEquals(1L, app.packageManager.getPackageInfo(pkg, 0).longVersionCode)
        host.up = false
        assertEquals(Result.retry(), work())
    }
}
