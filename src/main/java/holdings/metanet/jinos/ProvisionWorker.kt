package holdings.metanet.jinos

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import holdings.metanet.jincore.SiblingInstall

// One-shot worker: initial fleet provisioning, or one package on demand (input "package").
class ProvisionWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
  override fun doWork(): Result {
    val ctx = applicationContext
    val store = OsStateStore(ctx)
    val index = OsIndexFetch.fetch(ctx).getOrElse {
      Log.w(TAG, "provision: index unavailable: ${it.message}"); return Result.retry()
    }
    val only = inputData.getString("package")
    val plan = if (only != null) {
      Provision.onDemand(index, only)?.let { listOf(it) } ?: run {
        Log.w(TAG, "provision: $only is unknown or withdrawn; refusing")
        // Success, not retry: a retry against the same index would refuse again.
        return Result.success()
      }
    } else {
      // Initial provisioning runs once; the successful first pass persists a marker and
      // later updates belong to OsUpdateWorker.
      if (store.provisioned()) return Result.success()
      // Every live entry gets a key, holding whatever installedVersion returns, including a value
      // below zero for an app that is not installed.
      val installedNow = OsIndex.live(index).associate { app ->
        app.packageName to OsPackages.installedVersion(ctx, app.packageName)
      }
      Provision.plan(index, Provision.Fleet(installedNow,
        OsProvisioner.wifiConnected(ctx), store.prefetchOnWifi()))
    }
    var retryLater = false
    for (entry in plan) {
      // A skipped entry does not set retryLater, so it does not block the provisioned marker.
      if (Build.VERSION.SDK_INT < entry.minSdk) {
        Log.w(TAG, "provision: ${entry.id} needs API ${entry.minSdk}; skipping"); continue
      }
      // Decide per entry against the current device state.
      val installed = OsPackages.installedVersion(ctx, entry.packageName)
      val decision = UpdatePlan.decide(entry, UpdatePlan.DeviceState(
        installed, store.isLooping(entry.packageName, System.currentTimeMillis()),
        store.repairWanted(entry.packageName)))
      // Provisioning is install-or-update only; every other decision is skipped.
      if (decision is UpdatePlan.Decision.Install || decision is UpdatePlan.Decision.Update) {
        // A failure keeps the loop going; the marker stays unset until a pass with no failures.
        if (!installVerified(ctx, store, entry)) retryLater = true
      } else {
        Log.i(TAG, "provision: ${entry.id} -> $decision; skipping")
      }
    }
    // Only the automatic initial plan arms the one-time marker; an on-demand install must not
    // suppress the initial-fleet provisioning pass.
    if (only == null && !retryLater) store.setProvisioned()
    return if (retryLater) Result.retry() else Result.success()
  }

  // True = settled (installed and verified, or refused); false = retry later.
  private fun installVerified(ctx: Context, store: OsStateStore, entry: OsIndex.App): Boolean =
    try {
      val outcome = SiblingInstall.runOnce(ctx, SiblingInstall.Target(
        id = entry.id, name = "${entry.id} ${entry.versionName}",
        versionCode = entry.versionCode, urlPath = entry.urlPath(),
        sha256 = entry.sha256, expectedPkg = entry.packageName))
      Log.i(TAG, "provision: $outcome")
      store.recordInstall(entry.packageName)
      true
    } catch (e: SecurityException) {
      // A refusal counts as settled, so it still lets the provisioned marker be set.
      Log.w(TAG, "provision: refused ${entry.id}: ${e.message}"); true
    } catch (e: Exception) {
      Log.w(TAG, "provision: ${entry.id} failed: ${e.message}"); false
    }
}
