package holdings.metanet.jincore

import java.security.MessageDigest

/** A gate's approval to install one paid pack: its id, the price paid and the sha256 of the approved bytes. */
data class PaidApproval(val packId: String, val priceCsp: Long, val sha256: String) {
    /** Same id, the price covered, and [json] exactly the approved bytes. */
    fun matches(pack: ThemePack, json: String): Boolean =
        pack.id == packId && priceCsp >= pack.price.csp && Signed.sha256Hex(json) == sha256
}

/** The publishers whose packs the market may install. */
object ThemePublishers {
    private val ALLOWED = setOf("jin-council")
    fun allowed(publisher: String): Boolean = publisher in ALLOWED
}

/** Digests for pinning served bytes. */
object Signed {
    /** Lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** Proof of a purchase: which pack, which bytes, what was paid. */
data class Entitlement(val packId: String, val sha256: String, val priceCsp: Long)

/** Where purchase proofs come from. */
fun interface EntitlementSource {
    fun entitlementFor(packId: String): Entitlement?
}

/** Purchases are not open: no pack is ever entitled. */
object NoPurchasesYet : EntitlementSource {
    override fun entitlementFor(packId: String): Entitlement? = null
}
