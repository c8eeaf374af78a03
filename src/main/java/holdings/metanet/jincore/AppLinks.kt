package holdings.metanet.jincore

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * Scheme links between the JIN apps: composing, checking and opening them.
 */
object AppLinks {

    /** SHA-256 of the signing certificate a sibling app must carry. */
    const val JIN_CERT_SHA256 = "1239c125bfdbd1b3c10824b319b95872c2f4efef06cb4fceeede2a254965e78c"

    fun byReleaseId(id: String?): JinApp? = JinApp.entries.firstOrNull { it.releaseId == id }
    fun byPackage(pkg: String?): JinApp? = JinApp.entries.firstOrNull { it.pkg == pkg }

    /** <scheme>://<route>; a null route means the app's default route.
     *  Null when the route is not one the app accepts. */
    fun uri(app: JinApp, route: String?): String? {
        val r = route ?: defaultRoute(app)
        return if (clean(app, r) != null) "${app.scheme}://$r" else null
    }

    /** Where an app opens when no route is given. */
    fun defaultRoute(app: JinApp): String = when (app) {
        JinApp.BROWSER -> ""
        else -> "home"
    }

    /** Accept a route only if the destination knows it. Unknown route -> null.
     *
     *  Allowed: bare routes, and exactly `<known>/<segment>` for the
     *  "subject" and "lesson" routes. */
    fun clean(app: JinApp, route: String?): String? {
        val r = route?.trim()?.trim('/') ?: return null
        val parts = r.split('/')
        if (parts.size !in 1..2) return null
        if (parts[0] !in app.routes) return null
        if (parts.size == 2 && (!SEG.matches(parts[1]) || parts[0] !in setOf("subject", "lesson"))) return null
        return r
    }

    /** <scheme>://... -> sanitized route (null if scheme/route don't match). */
    fun parse(app: JinApp, data: String?): String? {
        if (data == null || !data.startsWith("${app.scheme}://")) return null
        return clean(app, data.removePrefix("${app.scheme}://").substringBefore('?').substringBefore('#'))
    }

    /** Signer fingerprints on the installed copy. */
    private fun installedSigners(ctx: Context, pkg: String): Set<String> = try {
        @Suppress("DEPRECATION")
        val flag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        Updater.signerSha256(ctx.packageManager.getPackageInfo(pkg, flag))
    } catch (_: Exception) {
        emptySet()
    }

    /** True when the installed package carries the JIN signing certificate. */
    fun isJinSigned(ctx: Context, app: JinApp): Boolean =
        JIN_CERT_SHA256 in installedSigners(ctx, app.pkg)

    /** Version code of the installed, JIN-signed app; -1 if missing or not ours. */
    fun installedVersion(ctx: Context, app: JinApp): Int {
        if (!isJinSigned(ctx, app)) return -1
        return try {
            val pi = ctx.packageManager.getPackageInfo(app.pkg, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) {
            -1
        }
    }

    /** Route-addressed open of a sibling app. Only a JIN-signed package is
     *  ever opened. The shell is always started through its launcher. */
    fun open(ctx: Context, app: JinApp, route: String? = null): Boolean {
        val u = uri(app, route) ?: return false
        if (!isJinSigned(ctx, app)) return false
        if (app != JinApp.SHELL) {
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(app.pkg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                return true
            } catch (_: Exception) {
            }
        }
        // Fall back to the package's launcher activity.
        return try {
            val pm = ctx.packageManager.getLaunchIntentForPackage(app.pkg)
            if (pm == null) false else { ctx.startActivity(pm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
        } catch (_: Exception) {
            false
        }
    }

    /** Opens the app, or the browser when the app cannot be opened. */
    fun openOrGetIt(ctx: Context, app: JinApp, route: String? = null): Boolean =
        open(ctx, app, route) || (app != JinApp.BROWSER && open(ctx, JinApp.BROWSER))

    private val SEG = Regex("[a-z0-9][a-z0-9._-]{0,40}")
}
