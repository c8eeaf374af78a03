/*
 * Describes one market item, with its price, theme layers, size and content digest.
 */
package holdings.metanet.jincore

/** One item in the market. */
data class MarketEntry(
    val id: String, val name: String, val universe: String, val blurb: String,
    val publisher: String, val version: Int, val priceCsp: Long,
    val layers: Set<ThemeLayer>, val bytes: Int, val sha256: String) {
    /**
     * A price of zero or below counts as free.
     */
    val free: Boolean get() = priceCsp <= 0
}
