package holdings.metanet.jinos

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import holdings.metanet.jincore.AppLinks
import holdings.metanet.jincore.Updater

/**
 * Installed-state + launch for Jin OS apps.
 *
 * A package counts only when its signer is the Jin signer.
 */
object OsPackages {

    /**
     * Any lookup error, such as the package not being installed, gives false.
     */
    fun isJinSigned(ctx: Context, pkg: String): Boolean = try {
        val pm = ctx.packageManager
        // API 28 and later read signing certificates. Older releases use the deprecated signatures
        // flag.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val info = pm.getPackageInfo(pkg, flags)
        // Jin signer certificate SHA-256
        Updater.signerSha256(info).contains(AppLinks.JIN_CERT_SHA256)
    } catch (_: Exception) { false }

    /** Installed + Jin-signed versionCode, or -1 when absent/foreign-signed. */
    fun installedVersion(ctx: Context, pkg: String): Int {
        // A package with the same name but another signer reports -1, the same as an absent one.
        if (!isJinSigned(ctx, pkg)) return -1
        return try {
            @Suppress("DEPRECATION")
            val pi = ctx.packageManager.getPackageInfo(pkg, 0)
            // toInt keeps only the low 32 bits of longVersionCode.
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else pi.versionCode
        } catch (_: Exception) { -1 }
    }

    /** Launch an installed Jin-signed package's launcher activity. */
    fun launch(ctx: Context, pkg: String): Boolean {
        if (!isJinSigned(ctx, pkg)) return false
        return try {
            val intent = ctx.packageManager.getLaunchIntentForPackage(pkg) ?: return false
            // NEW_TASK is needed because ctx may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            true
        } catch (_: Exception) { false }
    }
}
