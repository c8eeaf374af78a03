package holdings.metanet.jinos

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import holdings.metanet.jincore.SiblingInstall
import java.util.concurrent.TimeUnit

// Background self-update tick: updates every live app that is already installed when the index
// advances, but never installs something that is not on the device.
class OsUpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
  override fun doWork(): Result {
    val ctx = applicationContext
    val store = OsStateStore(ctx)
    // No index means no app is touched this tick; WorkManager backs off and retries.
    val index = OsIndexFetch.fetch(ctx).getOrElse {
      Log.w(TAG, "update: index unavailable: ${it.message}"); return Result.retry()
    }
    var retryLater = false
    for (entry in OsIndex.live(index)) {
      val installed = OsPackages.installedVersion(ctx, entry.packageName)
      if (installed < 0) continue                                   // not installed: never auto-install
      if (Build.VERSION.SDK_INT < entry.minSdk) continue            // build cannot run on this device
      val decision = UpdatePlan.decide(
        entry,
        UpdatePlan.DeviceState(installed, store.isLooping(entry.packageName, System.currentTimeMillis()),
          store.repairWanted(entry.packageName))
      )
      // Decisions not listed here, including Install, do nothing in this worker.
      when (decision) {
        is UpdatePlan.Decision.Update, is UpdatePlan.Decision.Reinstall ->
          if (!installVerified(ctx, store, entry, allowReinstall = decision is UpdatePlan.Decision.Reinstall))
            // One failure does not stop the loop; the rest are still tried, then the whole tick
            // retries and re-decides every entry.
            retryLater = true
        UpdatePlan.Decision.HoldForFix ->
          Log.w(TAG, "update: ${entry.packageName} is crash-looping on $installed with no fix-forward build; holding")
        UpdatePlan.Decision.HoldWithdrawn ->
          Log.w(TAG, "update: ${entry.id} ${entry.versionCode} withdrawn by the court; holding")
        else -> {}
      }
    }
    // A failed install asks WorkManager for a backed-off retry.
    return if (retryLater) Result.retry() else Result.success()
  }

  // One verified install; success clears repair flags. Returns false to request a backed-off
  // retry (verification/transport failure); refusals (SecurityException) are logged but final,
  // since retrying would not change the outcome.
  private fun installVerified(ctx: Context, store: OsStateStore, entry: OsIndex.App, allowReinstall: Boolean): Boolean =
    try {
      val outcome = SiblingInstall.runOnce(ctx, SiblingInstall.Target(
        id = entry.id, name = "${entry.id} ${entry.versionName}",
        versionCode = entry.versionCode, urlPath = entry.urlPath(),
        sha256 = entry.sha256, expectedPkg = entry.packageName))
      Log.i(TAG, "update: $outcome")
      // Reached only when runOnce returns; a thrown failure leaves crash history and repair flag
      // untouched.
      store.recordInstall(entry.packageName)
      true
    } catch (e: SecurityException) {
      Log.w(TAG, "update: refused ${entry.id}: ${e.message}")
      // Clearing the flag stops later ticks from deciding Reinstall again for a refused repair.
      if (allowReinstall) store.setRepairWanted(entry.packageName, false)
      // A refusal counts as settled, so it never sets retryLater.
      true
    } catch (e: Exception) {
      Log.w(TAG, "update: ${entry.id} failed: ${e.message}")
      false
    }

  companion object {
    private val net = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Safe to call repeatedly: KEEP leaves an existing periodic schedule and a pending one-shot
     * check as they are.
     */
    fun schedule(ctx: Context) {
      val wm = WorkManager.getInstance(ctx)
      // Periodic check every 6 hours.
      wm.enqueueUniquePeriodicWork(
        "jinos-update-6h", ExistingPeriodicWorkPolicy.KEEP,
        PeriodicWorkRequest.Builder(OsUpdateWorker::class.java, 6, TimeUnit.HOURS).setConstraints(net).build()
      )
      // One-shot check per call; KEEP: an in-flight check is never restarted.
      wm.enqueueUniqueWork(
        "jinos-update-now", ExistingWorkPolicy.KEEP,
        OneTimeWorkRequest.Builder(OsUpdateWorker::class.java).setConstraints(net).build()
      )
    }
  }
}
