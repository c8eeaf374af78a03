/*
 * Downloads a sibling APK, verifies it and hands it to the system package installer. runOnce
 * refuses any target without a 64-hex sha256, reuses a cached APK only when its digest matches,
 * and re-hashes the file before every install. It then checks the archive's package name and
 * signer, and the optional expected package. Only after all checks pass, and the
 * install-unknown-apps permission is granted, does commit stage the bytes in a PackageInstaller
 * session. The outcome arrives later as a broadcast to InstallReceiver.
 */
package holdings.metanet.jincore

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Fetches and installs sibling apps: downloads, verifies (sha256 pinned,
 * package name pinned, signer == Jin) and commits an install session.
 */
object SiblingInstall {

    /**
     * Pinned signer digest; runOnce requires it to appear among the digests Updater.signerSha256
     * returns for the archive.
     */
    private const val JIN_SIGNER =
        "1239c125bfdbd1b3c10824b319b95872c2f4efef06cb4fceeede2a254965e78c"

    /** One sibling app to fetch and install. */
    data class Target(val id: String, val name: String, val versionCode: Int,
        val urlPath: String, val sha256: String, val expectedPkg: String?)

    /** Download + verify + commit one sibling. */
    fun runOnce(ctx: Context, t: Target): String {
        // Without a pinned sha256 we don't fetch at all.
        // Never download an APK we can't bind to a signed checksum.
        val sha = t.sha256.lowercase()
        /**
         * The sha256 is lowercased first, so uppercase hex passes; an empty or short value throws
         * before any file is touched.
         */
        if (!Regex("[0-9a-f]{64}").matches(sha))
            throw SecurityException("no signed checksum for ${t.name}; refusing install")
        /**
         * The cache name depends on the id's hashCode and versionCode, so a new version gets a new
         * file.
         */
        val apk = File(ctx.cacheDir, "sibling-${t.id.hashCode()}-${t.versionCode}.apk")
        /**
         * A cached file is reused only when it already hashes to the pinned value; otherwise it is
         * deleted and fetched again.
         */
        if (!(apk.exists() && Updater.sha256(apk) == sha)) {
            apk.delete()
            val base = "https://court.example"
            // A null result from the download is treated as failure, and any partial file is
            // removed.
            if (JinNative.download(ctx, "$base${t.urlPath}", t.urlPath, apk) == null) {
                apk.delete(); throw IllegalStateException("download failed for ${t.name}")
            }
        }
        // Re-verify every time (don't trust a cached file blindly).
        if (Updater.sha256(apk) != sha) { apk.delete(); throw SecurityException("${t.name} checksum mismatch; refusing install") }
        /**
         * API 28 and above reads signing certificates; older releases fall back to the legacy
         * signatures flag.
         */
        val info = ctx.packageManager.getPackageArchiveInfo(apk.path,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES)
        val pkg = info?.packageName
        /**
         * A null PackageInfo or an empty package name means the archive could not be parsed.
         */
        if (pkg.isNullOrEmpty()) { apk.delete(); throw SecurityException("${t.name} APK is unreadable; refusing install") }
        if (!Updater.signerSha256(info).contains(JIN_SIGNER)) { apk.delete(); throw SecurityException("${t.name} is not signed by Jin; refusing install") }
        /**
         * A null expectedPkg skips this check, so only the signer binds the app's identity.
         */
        if (t.expectedPkg != null && pkg != t.expectedPkg) { apk.delete(); throw SecurityException("${t.name} is a different app; refusing install") }
        /**
         * Returning here leaves the verified APK in the cache, so a later run with the same digest
         * skips the download.
         */
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            Notices.needsPermission(ctx, t.name)
            return "needs 'install unknown apps' for ${t.name}"
        }
        commit(ctx, apk, pkg, t.name)
        return "installing ${t.name}"
    }

    /**
     * versionName receives the target's display name and is only forwarded to InstallReceiver.
     */
    private fun commit(ctx: Context, apk: File, pkg: String?, versionName: String) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(pkg)
        // On API 31 and above, this asks the system to install without prompting where it permits.
        if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("sibling.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }; session.fsync(out)
                }
                // The intent is mutable on API 31 and above so the installer can attach its status
                // extras.
                val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                // Using sessionId as the request code keeps each session's PendingIntent distinct.
                val pi = PendingIntent.getBroadcast(ctx, sessionId,
                    Intent(ctx, InstallReceiver::class.java).putExtra("versionName", versionName), flags)
                // commit returns at once; success or failure is delivered to InstallReceiver, so
                // "installing" only means the session was submitted.
                session.commit(pi.intentSender)
            }
        } catch (e: Exception) {
            // A session that fails before its commit is dropped with its staged bytes.
            installer.abandonSession(sessionId); throw e
        }
    }
}
