package holdings.metanet.jinos

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Schedules the Jin OS provisioning work.
 */
object OsProvisioner {

    /** Enqueue the core-provision task; safe to call repeatedly (unique work). */
    fun ensureScheduled(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        // The run waits until a network is connected.
        val req = OneTimeWorkRequest.Builder(ProvisionWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // KEEP: a provision task already queued is enough.
        wm.enqueueUniqueWork("jinos-provision", ExistingWorkPolicy.KEEP, req)
        // The update worker is scheduled on every call, not only when provision work is newly
        // queued.
        OsUpdateWorker.schedule(ctx)
    }

    /**
     * Enqueue a one-app provision run for a metanet app id or an Android
     * package. REPLACE: a new request supersedes any queued run for the same
     * token.
     */
    fun installOnDemand(ctx: Context, idOrPackage: String) {
        val wm = WorkManager.getInstance(ctx)
        val req = OneTimeWorkRequest.Builder(ProvisionWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setInputData(Data.Builder().putString("package", idOrPackage).build())
            .build()
        // The work name includes the token, so runs for different apps stay independent.
        wm.enqueueUniqueWork(
            "jinos-ondemand-$idOrPackage", ExistingWorkPolicy.REPLACE, req,
        )
    }

    /** True when the active network is a connected Wi-Fi network. */
    fun wifiConnected(ctx: Context): Boolean = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This returns false when there is no active network, it is not Wi-Fi, or the lookup throws.
        cm.activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
    } catch (_: Exception) { false }
}
