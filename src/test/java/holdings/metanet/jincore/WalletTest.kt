/*
 * Tests Wallet's address handling, balance URL and parsing, BSV formatting and QR output, and
 * SecureBox's sealing. Addresses are checked by network and by refusal; the QR is checked both as
 * PNG bytes and by decoding its module matrix back to the address with ZXing; SecureBox must open
 * what it sealed and give null for a wrong key or altered data.
 */
package holdings.metanet.jincore

import android.util.Base64
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    // Base58Check of a version byte and the 20-byte hash160 of "jin" (the last one of 20 zero bytes).
    private val main = "1538uSVM944FhpVYcEZ4QjQ1Askxkywdbe"

    @Test fun addressBalanceAndQr() {
        // The address is the assertion message, so a failure names it.
        for (a in listOf(main, "35j9pyyngxNdnzByjLDeqMkwKQ3gNrpgYG", "1111111111111111111114oLvT2")) assertEquals(a, "main", Wallet.network(a))
        for (a in listOf("mjZ6CVaKx5VWUvyAKoXSEecL2sMfkHWY3g", "2MzAPkevgEHrexzjABHoTUVwFKaOu0l6sho")) assertEquals(a, "test", Wallet.network(a))
        assertEquals("https://api.whatsonchain.com/v1/bsv/main/address/$main/balance", Wallet.balanceUrl(main))
        val b = Wallet.parseBalance("""{"confirmed":123456789,"unconfirmed":-5}""")
        // 123456789 confirmed plus -5 unconfirmed is 123456784 satoshis, shown with eight decimals
        // as 1.23456784.
        assertEquals("1.23456784 BSV", Wallet.bsv(b.total))
        // A missing unconfirmed field counts as zero, and a negative total keeps its sign.
        assertEquals("-0.00000005 BSV", Wallet.bsv(Wallet.parseBalance("""{"confirmed":-5}""").total))
        val png = Base64.decode(Wallet.qrDataUri(main, 64).removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        // The eight-byte PNG signature, with 0x89 written as -119 in a signed byte.
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), png.copyOf(8))
        // Width sits at offset 16: the 8-byte signature, then the chunk's 4-byte length and 4-byte
        // type.
        assertEquals(64, ByteBuffer.wrap(png, 16, 4).int) // IHDR width
        val m = Wallet.qrMatrix(main, 64)
        // Module at x = it % 64, y = it / 64; a set module becomes 0 (black) and an unset one -1
        // (white).
        val px = IntArray(64 * 64) { if (m.get(it % 64, it / 64)) 0 else -1 }
        assertEquals(main, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(64, 64, px)))).text)
    }

    @Test fun refusals() {
        // Bad checksum, another coin's version byte, a 19-byte hash, spaces, a non-base58 character, too short.
        for (a in listOf(main.dropLast(1) + "f", "LPG6AeoBDiJJxdBhnNYMgkTmP68EyuvFGu", "1v3hRokXppQisdpwexkNEgeeahjRgDny",
                " $main", main.replaceRange(5, 6, " "), main.replace('V', '0'), main.take(25)))
            // balanceUrl gives null for any address it refuses.
            assertNull(a, Wallet.balanceUrl(a))
        // The confirmed field is required.
        assertThrows(IllegalArgumentException::class.java) { Wallet.parseBalance("""{"unconfirmed":1}""") }
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val box = SecureBox(key)
        val sealed = box.seal("paymail: jin@example")
        assertEquals("paymail: jin@example", box.open(sealed))
        val blob = Base64.decode(sealed, Base64.DEFAULT)
        // A different key gives null rather than throwing.
        assertNull(SecureBox(KeyGenerator.getInstance("AES").generateKey()).open(sealed))
        // Truncating the sealed data to 28 bytes, or changing its first byte below, also gives
        // null.
        assertNull(box.open(Base64.encodeToString(blob.copyOf(28), Base64.NO_WRAP)))
        assertNull(box.open(Base64.encodeToString(blob.copyOf().also { it[0] = 2 }, Base64.NO_WRAP)))
    }
}
