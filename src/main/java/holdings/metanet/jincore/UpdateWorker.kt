package holdings.metanet.jincore

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Background self-update: one [Updater.runOnce] pass per run. */
class UpdateWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result = try {
        Log.i("JinUpdate", Updater.runOnce(applicationContext))
        Result.success()
    } catch (e: SecurityException) {
        // A refusal is final: retrying would refuse the same APK again.
        Log.w("JinUpdate", "refused: ${e.message}"); Result.success()
    } catch (e: Exception) {
        Log.w("JinUpdate", "failed: ${e.message}"); Result.retry()
    }

    companion object {
        /** Safe to call repeatedly: KEEP leaves an existing schedule as it is. */
        fun schedule(ctx: Context) {
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "jin-update-6h", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(UpdateWorker::class.java, 6, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
            )
        }
    }
}
