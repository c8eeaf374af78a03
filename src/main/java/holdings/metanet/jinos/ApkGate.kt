package holdings.metanet.jinos

import java.security.MessageDigest
import java.util.Locale

/**
 * The verify-before-hand-off gate for self-updates.
 *
 * Arguments: [entry] the matched index app; [c] the downloaded candidate;
 * [pinnedCert] the lowercase-hex sha-256 of the release signing certificate;
 * [installedVersion] the running `versionCode` (negative = nothing installed);
 * [allowReinstall] true to allow re-installing the build that is already
 * installed.
 *
 * Returns null when the APK may be handed to the system installer, otherwise
 * the reason it was refused.
 *
 * A package can carry several signers, so [Candidate.signerSha256s] holds the
 * sha-256 of every signing certificate and the pin must equal one of them. An
 * empty signer set is refused.
 */
object ApkGate {

    /**
     * @return null to hand off, or the reason to refuse.
     */
    fun check(
        entry: OsIndex.App,
        c: Candidate,
        pinnedCert: String,
        installedVersion: Int,
        allowReinstall: Boolean = false,
    ): String? {
        // A withdrawn build is never handed off.
        if (entry.withdrawn) {
            // Checked first, so a withdrawn build is refused whatever the downloaded bytes are.
            return "build ${entry.versionName} was withdrawn by the court; refusing install"
        }
        // Lowercased before matching because HEX64 accepts only lowercase hex, so upper-case index
        // checksums still pass.
        val indexSha = entry.sha256.lowercase()
        if (!HEX64.matches(indexSha)) {
            return "index has no signed checksum for ${entry.id}; refusing install"
        }
        // The downloaded bytes must hash to exactly the indexed checksum.
        if (c.sha256.lowercase() != indexSha) {
            return "APK checksum does not match the index; refusing install"
        }
        // Match the application by package name: the signer pin proves which
        // key signed the bytes, not that those bytes are this app.
        val packageName = c.packageName
        // An unreadable manifest is refused before any comparison with the index.
        if (packageName.isNullOrEmpty()) return "APK is unreadable; refusing install"
        if (packageName != entry.packageName) return "APK is a different app ($packageName); refusing install"
        val pin = pinnedCert.lowercase()
        if (!HEX64.matches(pin)) return "pinned certificate is malformed; refusing install"
        val signers = c.signerSha256s
        // No readable signer is a refusal, never a match.
        if (signers.isEmpty()) return "cannot read APK signers; refusing install"
        // Case-insensitive: the pin must equal at least one of possibly several signers.
        val signedByPin = signers.any { it.lowercase() == pin }
        if (!signedByPin) {
            return "APK is not signed by the Jin release key; refusing install"
        }
        // An update must be strictly newer than the installed build, unless a
        // reinstall of the same build is allowed. With nothing installed, the
        // indexed build may be installed.
        if (installedVersion >= 0) {
            // Installed 41: entry 42 is newer; entry 41 passes only with allowReinstall; entry 40
            // is always refused.
            val newer = entry.versionCode > installedVersion
            val reselect = allowReinstall && entry.versionCode == installedVersion
            if (newer) {
                // The candidate's own versionCode must match the index, not just the index
                // entry's.
                if (c.versionCode != entry.versionCode) {
                    return "APK is not the indexed build; refusing install"
                }
            } else if (reselect) {
                if (c.versionCode != entry.versionCode) {
                    return "build ${entry.versionCode} is not newer than installed $installedVersion; refusing install"
                }
            } else {
                return "build ${entry.versionCode} is not newer than installed $installedVersion; refusing install"
            }
        } else {
            // A negative installedVersion means nothing is installed, so only the indexed-build
            // match applies.
            if (c.versionCode != entry.versionCode) {
                return "APK is not the indexed build; refusing install"
            }
        }
        return null
    }

    /** Lowercase hex SHA-256 of [bytes]. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }

    /**
     * Everything [check] needs about one downloaded APK, in SHA-256 form.
     * [packageName] is null when it could not be read.
     */
    data class Candidate(
        /** The manifest package name. */
        val packageName: String?,
        /** The manifest versionCode. */
        val versionCode: Int,
        /** Digest of the downloaded bytes. */
        val sha256: String,
        /** SHA-256 of each signing certificate, as hex. */
        val signerSha256s: Set<String>,
    )

    /**
     * matches() covers the whole string, so exactly 64 lowercase hex characters are required.
     */
    private val HEX64 = Regex("[0-9a-f]{64}")
}
