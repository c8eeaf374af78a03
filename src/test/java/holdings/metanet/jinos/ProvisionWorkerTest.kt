/*
 * Runs ProvisionWorker against ReleaseHost with a controllable network type, checking what a full
 * pass installs, that the provisioned marker is set only after a settled pass, that Wi-Fi
 * detection follows the active network, and that on-demand requests for unknown or withdrawn ids
 * end without a retry. Outcomes are read from the JinOs log tag.
 */
package holdings.metanet.jinos

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import holdings.metanet.stubs.ReleaseHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ProvisionWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = OsStateStore(app)

    /**
     * The package key is null for a full pass, or an app id for an on-demand request.
     */
    private fun work(only: String? = null) =
        TestListenableWorkerBuilder.from(app, ProvisionWorker::class.java)
            .setInputData(Data.Builder().putString("package", only).build()).build().doWork()

    private fun logs() = ShadowLog.getLogsForTag("JinOs").map { it.msg }

    /**
     * Makes a connected network of this type the active one.
     */
    private fun net(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    @Test fun provisionsFreshDeviceOnce() = ReleaseHost().use { host ->
        host.pointAt(app); store.setPrefetchOnWifi(true); net(ConnectivityManager.TYPE_WIFI)
        host.up = false
        // With the index unreachable the pass retries and leaves the marker unset.
        assertEquals(Result.retry(), work())
        assertFalse(store.provisioned())
        host.up = true
        assertEquals(Result.success(), work())
        // Core first, then the Wi-Fi prefetch; never the withdrawn app. The stub APKs are not
        // Jin-signed, so each install ends refused: a settled pass, which sets the marker.
        val refused = { logs().mapNotNull { Regex("refused (\\S+):").find(it)?.groupValues?.get(1) } }
        assertEquals(listOf("jin-browser", "jin-school"), refused())
        assertTrue(store.provisioned())
        // The marker is set, so this pass tries no installs and the count of refusals stays at 2.
        assertEquals(Result.success(), work())
        assertEquals(2, refused().size)
    }

    @Test fun prefetchWaitsForWifi() {
        net(ConnectivityManager.TYPE_MOBILE)
        assertFalse(OsProvisioner.wifiConnected(app))
        net(ConnectivityManager.TYPE_WIFI)
        assertTrue(OsProvisioner.wifiConnected(app))
    }

    @Test fun onDemandRefusesUnknownOrWithdrawnIdsWithoutRetry() = ReleaseHost().use { host ->
        host.pointAt(app)
        // An unknown or withdrawn id is final: success, not retry.
        assertEquals(Result.success(), work("jin-ledger"))
        assertEquals(Result.success(), work("jin-nope"))
        // Nothing fetched, nothing refused at install: only the two refusals of the request.
        val refusals = listOf("jin-ledger", "jin-nope").map { "provision: $it is unknown or withdrawn; refusing" }
        assertEquals(refusals, logs())
    }
}
