package holdings.metanet.jincore

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Where this app's updates live and what is installed now. The manifest path and the file
 * origins are manifest meta-data ("jin.update.manifest", "jin.update.origins", comma-separated),
 * so a run can point them at another server without a code change.
 */
data class AppUpdateConfig(
    val manifestPath: String,
    val apkPath: String,
    val versionCode: Int,
    val versionName: String,
    val label: String,
    val origins: List<String>,
) {
    companion object {
        fun of(ctx: Context): AppUpdateConfig {
            val pm = ctx.packageManager
            val meta = pm.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData
            val manifest = meta?.getString("jin.update.manifest") ?: Updater.MANIFEST_PATH
            val origins = (meta?.getString("jin.update.origins") ?: "https://releases.example")
                .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
            val pi = pm.getPackageInfo(ctx.packageName, 0)
            @Suppress("DEPRECATION")
            val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
            return AppUpdateConfig(
                manifest, manifest.removeSuffix(".manifest.json") + ".apk", code,
                pi.versionName ?: code.toString(), ctx.applicationInfo.loadLabel(pm).toString(), origins,
            )
        }
    }
}
