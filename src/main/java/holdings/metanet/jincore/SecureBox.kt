package holdings.metanet.jincore

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Sealed envelope.
 *
 * envelope = b64( 0x01 | iv12 | ct+gcmTag )   AES-GCM
 *
 * A wrong key fails the GCM tag and returns null; nothing is revealed
 * about why.
 */
class SecureBox(private val key: SecretKey, private val rng: SecureRandom = SecureRandom()) {

    fun seal(plain: String): String {
        // A fresh random 12-byte IV per seal; reusing an IV under one GCM key breaks its secrecy.
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ct = c.doFinal(plain.toByteArray(Charsets.UTF_8))
        val blob = byteArrayOf(0x01) + iv + ct // 0x01 = format byte
        return Base64.encodeToString(blob, Base64.NO_WRAP)
    }

    /** null on a WRONG KEY or corruption — never an oracle either way. */
    fun open(sealed: String): String? = try {
        val blob = Base64.decode(sealed, Base64.DEFAULT)
        // The minimum is the format byte, a 12-byte IV and a 16-byte (128-bit) tag. Shorter or
        // unknown-format input returns null before decrypting.
        if (blob.size < 1 + 12 + 16 || blob[0] != 0x01.toByte()) null else {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // Bytes 1..12 are the IV; from index 13 on is the ciphertext followed by the tag.
            c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob.copyOfRange(1, 13)))
            String(c.doFinal(blob, 13, blob.size - 13), Charsets.UTF_8)
        }
    } catch (e: Exception) { null } // wrong key → GCM tag fails → null
}
