package holdings.metanet.jincore

/**
 * Theme Market acquisition gate. Verifies a fetched pack against its [MarketEntry]
 * before it is stored, and gates PAID acquisition until an entitlement proves a purchase.
 *
 * Pure logic, no Android types.
 */
object ThemeMarketGate {

    /** Denial copy shown for a publisher that isn't allowed. */
    const val NOT_LISTED = "this publisher isn't on the allow-list"

    /** Public denial copy for a paid theme without installed purchase proof. */
    const val PURCHASES_CLOSED = "purchases aren't open yet"

    sealed class Decision {
        /** Safe to install. [approval] is non-null only for a paid sku (carries its sha). */
        data class Allow(val approval: PaidApproval?) : Decision()
        data class Deny(val why: String) : Decision()
    }

    /**
     * Run the acquisition gate over fetched [json] and its claimed [entry].
     *
     * Policy: publisher allow-list + size limit + sha pin to the exact served bytes + a
     * themecore parse + the pack agreeing with the entry; paid packs additionally need an
     * entitlement for this id and hash that covers the price.
     */
    fun check(
        entry: MarketEntry,
        json: String,
        entitlements: EntitlementSource = NoPurchasesYet,
    ): Decision {
        // The publisher check runs first, so a disallowed pack is never hashed or parsed.
        if (!ThemePublishers.allowed(entry.publisher)) return Decision.Deny(NOT_LISTED)
        // This counts UTF-16 chars, not bytes, and runs before hashing.
        if (json.length > ThemePack.MAX_BYTES) return Decision.Deny("pack is too large")

        // The installed bytes must be EXACTLY the bytes the entry committed to.
        if (!entry.sha256.matches(HEX64) || Signed.sha256Hex(json) != entry.sha256) {
            return Decision.Deny("pack does not match the catalog")
        }

        // Signature is not required here: the sha pin is the root.
        val pack = when (val r = ThemePack.parse(json)) {
            is ThemePack.Result.Rejected -> return Decision.Deny(r.why)
            is ThemePack.Result.Ok -> r.pack
        }
        // The served pack and the entry must agree on id, author vs publisher, and price.
        if (pack.id != entry.id) return Decision.Deny("pack id does not match the catalog")
        // A remote pack can never take over a bundled theme id.
        if (pack.id in bundledIds) return Decision.Deny("id belongs to a bundled theme")
        if (pack.author != entry.publisher) return Decision.Deny("pack author does not match the publisher")
        if (pack.price.csp != entry.priceCsp) return Decision.Deny("pack price does not match the catalog")

        // Free packs skip the entitlement lookup entirely, and the approval is null.
        if (pack.price.free) return Decision.Allow(null)

        // Paid: the entitlement must bind to this exact theme id, asset hash, and price.
        val entitlement = entitlements.entitlementFor(pack.id) ?: return Decision.Deny(PURCHASES_CLOSED)
        // An entitlement priced above the pack passes. For example, a 50 CSP pack with a 40 CSP
        // entitlement is denied, while a 60 CSP one is allowed.
        if (entitlement.packId != pack.id || entitlement.sha256 != entry.sha256 || entitlement.priceCsp < pack.price.csp) {
            return Decision.Deny("purchase does not cover this pack")
        }
        // The approval records the entitlement's price, not the pack's. In the 60 CSP case it
        // carries 60.
        return Decision.Allow(PaidApproval(pack.id, entitlement.priceCsp, entry.sha256))
    }

    /**
     * List-time gate: a disallowed publisher is blocked, and a PAID entry is locked until
     * entitlement proof exists.
     */
    fun blockedReason(
        entry: MarketEntry,
        entitlements: EntitlementSource = NoPurchasesYet,
    ): String? = when {
        !ThemePublishers.allowed(entry.publisher) -> NOT_LISTED
        // Any entitlement for the id unlocks the listing here. Its sha and price are only checked
        // in check(), which can still deny the install.
        !entry.free && entitlements.entitlementFor(entry.id) == null -> PURCHASES_CLOSED
        else -> null
    }

    /**
     * Lowercase only, so an entry sha in uppercase is denied whatever its digest.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    /**
     * Lazy, so the bundled catalog is read on first use rather than at object init.
     */
    private val bundledIds: Set<String> by lazy { ThemeCatalog.bundled().mapTo(HashSet()) { it.id } }
}
