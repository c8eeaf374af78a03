package holdings.metanet.jincore

import org.json.JSONObject

/** Judges a downloaded update against the manifest and the installed app. */
object UpdateVerify {

    /** What was measured on the downloaded APK. */
    data class Apk(val packageName: String?, val versionCode: Int, val signers: Set<String>, val sha256: String)

    /** Null = install; else why the APK is refused. */
    fun verify(manifest: JSONObject, ourPackage: String, ourVersionCode: Int, ourSigners: Set<String>, apk: Apk): String? = when {
        apk.packageName != ourPackage -> "APK is for ${apk.packageName}, not $ourPackage"
        apk.versionCode <= ourVersionCode -> "APK versionCode ${apk.versionCode} is not above $ourVersionCode"
        apk.versionCode != manifest.optInt("versionCode", -1) -> "APK versionCode ${apk.versionCode} differs from the manifest"
        // No signer known on either side is a refusal too.
        apk.signers.none { it in ourSigners } -> "APK signer does not match ours"
        apk.sha256 != manifest.optString("sha256").lowercase() -> "APK sha256 differs from the manifest"
        else -> null
    }
}
