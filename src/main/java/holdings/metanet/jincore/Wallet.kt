package holdings.metanet.jincore

import android.graphics.Bitmap
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import org.json.JSONObject

/**
 * Offline wallet helpers: address network detection, balance parsing and
 * formatting, and QR rendering. Holds no keys and does no signing.
 */
object Wallet {

    /** Which BSV network an address belongs to, or null if not a valid BSV address. */
    fun network(address: String): String? {
        // Base58 never encodes whitespace, so an address with surrounding spaces is rejected here
        // rather than trimmed.
        if (address.length !in 26 until 36 || address != address.trim()) return null
        val bytes = PaymailBinding.base58Decode(address) ?: return null
        // 25 bytes is one version byte, a 20-byte hash and a 4-byte checksum; any other length or
        // a bad checksum is not an address.
        if (bytes.size != 25 || !PaymailBinding.checksumOk(bytes)) return null
        return when (bytes[0]) {
            0x00.toByte(), 0x05.toByte() -> "main"   // P2PKH / P2SH
            0x6F.toByte(), 0xC4.toByte() -> "test"   // testnet P2PKH / P2SH
            else -> null
        }
    }

    /** WhatsOnChain balance endpoint for a validated address, else null. */
    fun balanceUrl(address: String): String? =
        network(address)?.let { "https://api.whatsonchain.com/v1/bsv/$it/address/$address/balance" }

    data class Balance(val confirmed: Long, val unconfirmed: Long) {
        val total: Long get() = confirmed + unconfirmed
    }

    /** Parse { confirmed, unconfirmed } satoshi response body; throws IAE on garbage. */
    fun parseBalance(body: String): Balance {
        val o = JSONObject(body)
        // A missing confirmed field is refused, but a missing unconfirmed field counts as 0.
        if (!o.has("confirmed")) throw IllegalArgumentException("no confirmed field")
        return Balance(o.getLong("confirmed"), o.optLong("unconfirmed", 0L))
    }

    /** Format integer satoshis as a BSV decimal string (8 dp). */
    fun bsv(sats: Long): String {
        // The sign is kept apart so that -5 formats as "-0.00000005 BSV".
        val neg = sats < 0
        val a = kotlin.math.abs(sats)
        val whole = a / 100_000_000L
        // Padding keeps the fraction's place value: 5 sats gives "0.00000005 BSV", not "0.5";
        // 123456789 gives "1.23456789 BSV".
        val frac = (a % 100_000_000L).toString().padStart(8, '0')
        return (if (neg) "-" else "") + "$whole.$frac BSV"
    }

    /** QR code matrix of [text], [size] pixels square with a one-module margin. */
    fun qrMatrix(text: String, size: Int = 512): BitMatrix =
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))

    /** QR code of [text] as a data:image/png;base64,... URI. */
    fun qrDataUri(text: String, size: Int = 512): String {
        val m = qrMatrix(text, size)
        // Row-major fill: index i is column i % size, row i / size, so with size 512, i = 513 is
        // (1, 1).
        val pixels = IntArray(size * size) { i -> if (m.get(i % size, i / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
        val bmp = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        // NO_WRAP keeps line breaks out of the data URI.
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** What the Receive pane shows for [paymail]; currently the paymail unchanged. */
    fun receivePayload(paymail: String): String = paymail
}
