package holdings.metanet.jincore

import java.math.BigInteger
import java.security.MessageDigest

/** Base58Check decoding for BSV addresses. */
object PaymailBinding {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    /** Bitcoin base58 to bytes; each leading '1' is a zero byte. Null on a bad character. */
    fun base58Decode(s: String): ByteArray? {
        var n = BigInteger.ZERO
        for (ch in s) {
            val d = ALPHABET.indexOf(ch)
            if (d < 0) return null
            n = n * BigInteger.valueOf(58) + BigInteger.valueOf(d.toLong())
        }
        // toByteArray may add a sign byte (or give [0] for zero); drop leading zeros.
        val body = n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        return ByteArray(s.takeWhile { it == '1' }.length) + body
    }

    /** True when the last 4 bytes are the first 4 of double SHA-256 of the rest. */
    fun checksumOk(bytes: ByteArray): Boolean {
        if (bytes.size < 5) return false
        val payload = bytes.copyOfRange(0, bytes.size - 4)
        val md = MessageDigest.getInstance("SHA-256")
        val h = md.digest(md.digest(payload))
        return h.copyOfRange(0, 4).contentEquals(bytes.copyOfRange(bytes.size - 4, bytes.size))
    }
}
