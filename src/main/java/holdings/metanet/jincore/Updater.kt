package holdings.metanet.jincore

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Self-update engine: fetch the manifest, download and verify the APK,
 * then install it through a PackageInstaller session.
 */
object Updater {
    const val MANIFEST_PATH = "/downloads/jin-browser/JinBrowser.manifest.json"

    data class Offer(
        val versionName: String,
        val versionCode: Int,
        val apk: File,
        val sha256: String,
    )

    /** Fetch the manifest; if it carries a higher versionCode, download
     *  the APK (failover across the config's file origins) and verify
     *  its bytes. Null = up to date. Throws when the manifest can't be
     *  fetched or is for another package, when the download fails, or
     *  when verification refuses the APK. */
    fun check(ctx: Context, currentCode: Int): Offer? {
        val cfg = AppUpdateConfig.of(ctx)
        val (status, body, origin) = JinNative.get(ctx, cfg.manifestPath)
        if (status != 200) throw IllegalStateException(
            "manifest HTTP $status" + (if (origin == null) " (no origin answered)" else ""),
        )
        val m = JSONObject(body)
        val remoteCode = m.getInt("versionCode")
        /**
         * The package is checked before versions are compared, so a manifest for another package
         * throws even when it is not newer.
         */
        if (m.optString("package") != ctx.packageName) throw IllegalStateException("manifest is for another package")
        if (remoteCode <= currentCode) return null

        /**
         * Lowercased to match the lowercase output of hex().
         */
        val sha = m.getString("sha256").lowercase()
        /**
         * The name is keyed by versionCode, so a finished download for the same version is reused
         * across runs.
         */
        val apk = File(ctx.cacheDir, "update-$remoteCode.apk")
        /**
         * The download is skipped only when the cached file already hashes to the manifest value.
         */
        if (!(apk.exists() && sha256(apk) == sha) &&
            JinNative.download(ctx, m.getString("url"), cfg.apkPath, apk) == null) {
            throw IllegalStateException("APK download failed on every origin")
        }
        // Measure first, then let UpdateVerify judge the facts
        // (versionCode>current, signer pin, package, hash).
        val actual = sha256(apk)
        val archive = ctx.packageManager.getPackageArchiveInfo(apk.path, flags())
        val refusal = UpdateVerify.verify(
            manifest = m,
            ourPackage = ctx.packageName,
            ourVersionCode = currentCode,
            ourSigners = ownSigner(ctx),
            apk = UpdateVerify.Apk(
                packageName = archive?.packageName,
                versionCode = @Suppress("DEPRECATION") (archive?.versionCode ?: -1),
                signers = signerSha256(archive),
                sha256 = actual,
            ),
        )
        if (refusal != null) {
            apk.delete()   // never leave a rejected binary in the cache
            throw SecurityException(refusal)
        }
        return Offer(m.optString("versionName", remoteCode.toString()), remoteCode, apk, actual)
    }

    /** True only if this app is registered as its own installer on
     *  Android 12+ — the case where
     *  `setRequireUserAction(USER_ACTION_NOT_REQUIRED)` is honored. */
    fun canBeSilent(ctx: Context): Boolean {
        // Below API 31 this always returns false.
        if (Build.VERSION.SDK_INT < 31) return false
        return try {
            val installer = if (Build.VERSION.SDK_INT >= 30)
                ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName
            else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName)
            installer == ctx.packageName
        } catch (_: Exception) { false }
    }

    fun install(ctx: Context, offer: Offer) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(ctx.packageName)
                if (Build.VERSION.SDK_INT >= 31)
                    // Without this flag, or when it isn't honored, the system asks the user to
                    // confirm.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        // The session id doubles as the PendingIntent request code, so each session gets its own
        // broadcast.
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                session.openWrite("update.apk", 0, offer.apk.length()).use { out ->
                    FileInputStream(offer.apk).use { inp -> inp.copyTo(out) }
                    // Flushes the written bytes to disk before commit.
                    session.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                session.commit(
                    PendingIntent.getBroadcast(
                        ctx, id,
                        Intent(ctx, InstallReceiver::class.java).putExtra("versionName", offer.versionName),
                        flags,
                    ).intentSender,
                )
            }
        } catch (e: Exception) {
            // A session that fails before its commit is dropped with its staged bytes.
            installer.abandonSession(id); throw e
        }
    }

    /** The worker's whole pass: check, then install the offer, or raise a
     *  notice when the app may not request package installs. */
    fun runOnce(ctx: Context): String {
        val cfg = AppUpdateConfig.of(ctx)
        val offer = check(ctx, cfg.versionCode) ?: return "up to date (${cfg.versionName})"
        // canRequestPackageInstalls exists only from API 26; older versions skip the check.
        if (Build.VERSION.SDK_INT >= 26 && !ctx.packageManager.canRequestPackageInstalls()) {
            Notices.needsPermission(ctx, offer.versionName)
            return "needs 'install unknown apps' for ${cfg.label}"
        }
        install(ctx, offer)
        return "installing ${offer.versionName}"
    }

    private fun flags(): Int =
        if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    fun ownSigner(ctx: Context): Set<String> = signerSha256(ctx.packageManager.getPackageInfo(ctx.packageName, flags()))

    /** SHA-256 (lowercase hex) of each signing cert in a PackageInfo. */
    fun signerSha256(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        @Suppress("DEPRECATION")
        val certs: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            val si = info.signingInfo
            // With one signer, the history includes rotated past certs. For example, one rotation
            // yields two hashes.
            if (si.hasMultipleSigners()) si.apkContentsSigners else si.signingCertificateHistory
        } else info.signatures
        return certs?.map { sig ->
            hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()))
        }?.toSet() ?: emptySet()
    }

    /** Streaming SHA-256 of a file, read in 64 KiB chunks. */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { s ->
            val b = ByteArray(65536)
            // read returns -1 at end of file.
            while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) }
        }
        return hex(md.digest())
    }

    /**
     * Two lowercase digits per byte, e.g. byte -1 → "ff". A SHA-256 digest gives 64 characters.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
