package holdings.metanet.jincore

import android.graphics.Typeface
import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * A theme pack: a small JSON description of JIN's appearance. It may carry a palette,
 * a type line, icon names and a piece of scenery. A pack controls appearance only:
 *
 *  - colours are hex values, all opaque, checked against WCAG contrast floors.
 *  - fonts are choices from a fixed list, never font bytes.
 *  - sounds must be off by default; a pack cannot turn them on.
 *  - icons are glyph names from JIN's own vocabulary; a pack never draws one.
 *  - security colours are never taken from a pack.
 *
 * Names, author and blurb are sanitised and, for imported packs, refused when they
 * imitate a trust label. [parse] never throws; every failure is a [Result.Rejected].
 */
data class ThemePack(
    val id: String,
    val name: String,
    val blurb: String,
    val universe: String,      // slug of the world it dresses
    val author: String,
    val version: Int,
    val price: PackPrice,
    val palette: PackPalette?,
    val type: PackType?,       // null = base skin's chrome
    val icons: PackIcons?,     // null = base skin's nav
    val scenery: SceneSpec?,   // null = base scenery
) {
    /** Which layers this pack supplies. A layer that is absent falls through to base. */
    val layers: Set<ThemeLayer>
        get() = buildSet {
            // Derived from the non-null layers only, so SOUNDS is never reported.
            if (palette != null) add(ThemeLayer.COLORS)
            if (type != null) add(ThemeLayer.TYPE)
            if (icons != null) add(ThemeLayer.ICONS)
            if (scenery != null) add(ThemeLayer.SCENERY)
        }

    /**
     * Always false: parse refuses any pack whose sounds layer is not off.
     */
    val soundsOnByDefault: Boolean get() = false // enforced in parse; kept visible here

    sealed class Result {
        data class Ok(val pack: ThemePack) : Result()
        data class Rejected(val why: String) : Result()
    }

    companion object {
        const val SCHEMA = "jin-theme-pack/1"
        const val MAX_BYTES = 16 * 1024
        const val MAX_DEPTH = 8

        /** WCAG floor for the text the user actually reads. */
        const val MIN_TEXT = 4.5
        /** Looser floor for de-emphasised (muted) text - still must be legible. */
        const val MIN_MUTED = 3.0

        /**
         * One to 41 characters: a lowercase letter or digit, then lowercase letters, digits, dot,
         * underscore or dash.
         */
        private val ID = Regex("^[a-z0-9][a-z0-9._-]{0,40}$")
        private val FONTS = setOf("serif", "serif-bold", "sans", "sans-light", "mono", "mono-bold")
        /**
         * Accepts #RRGGBB or #AARRGGBB only. Three-digit shorthand and colour names are refused.
         */
        private val HEX = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")
        // JIN's own glyph vocabulary: the only keys a pack may remap.
        private val GLYPH_KEYS = setOf(
            "capsa", "social", "school", "layers", "nodes", "court",
            "themes", "search", "messenger", "agents", "shell",
        )

        /** Parse a pack from JSON. Never throws. */
        fun parse(json: String?, bundled: Boolean = false): Result = try { parseUnsafe(json, bundled) }
        catch (e: Throwable) { Result.Rejected("pack could not be read safely") }

        /**
         * Any throw in here, Errors included, becomes one generic rejection in parse, since parse
         * catches Throwable.
         */
        private fun parseUnsafe(json: String?, bundled: Boolean): Result {
            // The size cap is checked first, so the depth scan and the parse only ever see bounded
            // input.
            if (json == null || json.length > MAX_BYTES) return Result.Rejected("too large or empty")
            // This runs before JSONObject, so deeply nested input is refused by a flat scan before
            // it reaches the parser.
            if (depthOf(json) > MAX_DEPTH) return Result.Rejected("nested too deeply")
            val o = try { JSONObject(json) } catch (_: Exception) { return Result.Rejected("not json") }
            if (o.optString("schema") != SCHEMA) return Result.Rejected("wrong schema")

            val id = o.optString("id")
            if (!ID.matches(id)) return Result.Rejected("bad id")
            // A name made only of stripped characters is empty after clean and rejects the pack.
            val name = clean(o.optString("name"), 40).ifEmpty { return Result.Rejected("no name") }
            // A missing universe means "jin". A universe that is present must match the same
            // pattern as an id.
            val universe = o.optString("universe", "jin").let { u ->
                if (ID.matches(u)) u else return Result.Rejected("bad universe")
            }
            val author = clean(o.optString("author", "unknown"), 40)
            // Author and blurb never reject on length. They are cleaned, cut to 40 and 140
            // characters, then face the trust check below.
            val blurb = clean(o.optString("blurb", ""), 140)
            // A pack's words are shown in the UI; an imported pack must never imitate
            // a trust label. Bundled packs are exempt.
            if (!bundled && (spoofsTrust(name) || spoofsTrust(author) || spoofsTrust(blurb) ||
                    spoofsTrust(id))) {
                return Result.Rejected("name, author or description imitates a trust label")
            }

            // A missing price object and a negative amount both give a price of 0.
            val price = PackPrice(o.optJSONObject("price")?.optLong("csp", 0L)?.coerceAtLeast(0L) ?: 0L)

            val layers = o.optJSONObject("layers") ?: return Result.Rejected("no layers")

            // A pack can never turn sound on by itself.
            layers.optJSONObject("sounds")?.let { s ->
                if (s.optBoolean("autoplay", false) || s.optString("default", "off") != "off")
                    // The sounds layer is only vetted, never stored. One that autoplays or
                    // defaults to anything but "off" rejects the whole pack.
                    return Result.Rejected("sounds must be off by default")
            }

            // PALETTE: nine required colours, all opaque, each readable where it is used.
            val palette = layers.optJSONObject("palette")?.let { p ->
                val cols = listOf("bg", "surface", "surfaceHi", "accent", "onAccent", "text", "muted", "ok", "bad")
                    .map { key -> color(p.optString(key)) ?: return Result.Rejected("bad palette colour $key") }
                // ushr keeps the alpha byte in 0..255. A signed shift would give -1 for an opaque
                // colour and reject every palette.
                if (cols.any { it.ushr(24) != 0xFF }) return Result.Rejected("palette colours must be opaque")
                // List destructuring stops at five components. The remaining colours are read by
                // index in the key order above: 5 text, 6 muted, 7 ok, 8 bad.
                val (bg, surface, surfaceHi, accent, onAccent) = cols
                val text = cols[5]; val muted = cols[6]
                // Text must read on the surface it sits on.
                if (contrast(text, bg) < MIN_TEXT || contrast(text, surface) < MIN_TEXT ||
                    contrast(text, surfaceHi) < MIN_TEXT)
                    return Result.Rejected("text contrast too low")
                if (contrast(muted, bg) < MIN_MUTED || contrast(muted, surface) < MIN_MUTED)
                    return Result.Rejected("muted text contrast too low")
                // Muted text is checked only against bg and surface, at the looser 3.0 floor.
                // Button text must reach 4.5 on the accent.
                if (contrast(onAccent, accent) < MIN_TEXT) return Result.Rejected("button text contrast too low")
                val light = p.optBoolean("light", false)
                // JIN's own security tones must stay readable on every surface of this palette.
                for (tone in SecurityColors.all(light))
                    for (s in listOf(bg, surface, surfaceHi))
                        if (contrast(tone, s) < MIN_TEXT) return Result.Rejected("security colours unreadable on this palette")
                PackPalette(bg, surface, surfaceHi, accent, onAccent, text, muted, cols[7], cols[8], light)
            }

            val type = layers.optJSONObject("type")?.let { t ->
                val title = t.optString("title", "serif-bold"); val body = t.optString("body", "serif")
                // A font must be one of FONTS; an absent key takes the serif defaults.
                if (title !in FONTS || body !in FONTS) return Result.Rejected("unknown font")
                // Out-of-range numbers are clamped, not refused: a titleSize of 40 becomes 34 and
                // a radius of -5 becomes 0. Layout, backdrop and enter match enum names ignoring
                // case, and an unknown name rejects the pack.
                PackType(
                    title = title, body = body,
                    titleSize = t.optDouble("titleSize", 26.0).toFloat().coerceIn(18f, 34f),
                    // Capitals are opt-in.
                    titleCaps = t.optBoolean("titleCaps", false),
                    radiusDp = t.optInt("radius", 18).coerceIn(0, 32),
                    // Layout and backdrop are JIN's own enums, never pack-supplied code.
                    layout = t.optString("layout", "grid2").let { l ->
                        HomeLayout.values().firstOrNull { it.name.equals(l, true) } ?: return Result.Rejected("bad layout")
                    },
                    backdrop = t.optString("backdrop", "none").let { b ->
                        Backdrop.values().firstOrNull { it.name.equals(b, true) } ?: return Result.Rejected("bad backdrop")
                    },
                    enter = t.optString("enter", "fade").let { e ->
                        Enter.values().firstOrNull { it.name.equals(e, true) } ?: return Result.Rejected("bad enter")
                    },
                )
            }

            val icons = layers.optJSONObject("icons")?.let { ic ->
                val nav = ic.optJSONArray("nav")?.let { arr ->
                    // Nav is exactly 5 slots. (Strings coerced, never cast.)
                    val slots = (0 until arr.length()).map { i ->
                        glyph(arr.optString(i)) ?: return Result.Rejected("bad nav glyph")
                    }
                    // Each slot is checked before the count, so a bad glyph is reported even when
                    // the length is also wrong.
                    if (slots.size != 5) return Result.Rejected("nav needs 5 glyphs")
                    slots
                }
                // Unlike palette keys, unknown glyph keys are skipped without rejecting. Only a
                // bad value for a known key rejects.
                val glyphs = ic.optJSONObject("glyphs")?.let { g ->
                    // Only JIN's own glyph keys are taken; values are glyph names,
                    // nothing is drawn by a pack. Unknown keys are ignored.
                    g.keys().asSequence().filter { it in GLYPH_KEYS }.associateWith {
                        glyph(g.optString(it)) ?: return Result.Rejected("bad glyph $it")
                    }
                } ?: emptyMap()
                PackIcons(nav, glyphs)
            }

            val scenery = layers.optJSONObject("scenery")?.let { s ->
                scene(id, s) ?: return Result.Rejected("bad scenery")
            }

            // An empty layers object, or one holding only an acceptable sounds entry, leaves
            // nothing to apply and is refused.
            if (palette == null && type == null && icons == null && scenery == null)
                return Result.Rejected("pack has no layers")

            // A version below 1, or a missing one, is stored as 1.
            return Result.Ok(
                ThemePack(
                    id = id, name = name, blurb = blurb, universe = universe, author = author,
                    version = o.optInt("version", 1).coerceAtLeast(1), price = price,
                    palette = palette, type = type, icons = icons, scenery = scenery,
                )
            )
        }

        /** Scenery, checked like palettes: bounded counts, parsed colours, nothing else. */
        private fun scene(id: String, s: JSONObject): SceneSpec? {
            // Any failure here returns null, which the caller turns into a single "bad scenery"
            // rejection.
            val sky = s.optJSONArray("sky") ?: return null
            if (sky.length() != 3) return null
            // Sky is exactly three colours, top to bottom. Scenery colours, unlike palette ones,
            // may be translucent, and ridge mist defaults to fully transparent.
            val colors = (0..2).map { color(sky.optString(it)) ?: return null }
            val orb = s.optJSONObject("orb")
            val ridgesArr = s.optJSONArray("ridges") ?: return null
            // One to six ridges, so ridges.size - 1 below is at least 0 and the pavilion clamp
            // range is valid.
            if (ridgesArr.length() !in 1..6) return null
            val ridges = (0 until ridgesArr.length()).map { i ->
                val r = ridgesArr.optJSONObject(i) ?: return null
                Ridge(
                    seed = r.optLong("seed", 1),
                    base = r.optDouble("base", 0.7).toFloat().coerceIn(0.2f, 1.05f),
                    amp = r.optDouble("amp", 0.15).toFloat().coerceIn(0.02f, 0.4f),
                    peaks = r.optInt("peaks", 3).coerceIn(1, 12),
                    color = color(r.optString("color")) ?: return null,
                    mist = color(r.optString("mist", "#00000000")) ?: return null,
                )
            }
            // With no pavilion object the ridge is -1 (none). With one, it defaults to ridge 0 and
            // is clamped to the last ridge, so ridge 9 over three ridges becomes 2. Absent orb,
            // pines, birds and waves objects fall back to the literal defaults below.
            val pavilion = s.optJSONObject("pavilion")
            val pines = s.optJSONObject("pines")
            val birds = s.optJSONObject("birds")
            val waves = s.optJSONObject("waves")
            return SceneSpec(
                scene = id,
                skyTop = colors[0], skyMid = colors[1], skyBottom = colors[2],
                orbColor = color(orb?.optString("color", "#FFFFFFFF") ?: "#FFFFFFFF") ?: return null,
                orbX = (orb?.optDouble("x", 0.7) ?: 0.7).toFloat().coerceIn(0f, 1f),
                orbY = (orb?.optDouble("y", 0.3) ?: 0.3).toFloat().coerceIn(0f, 1f),
                orbR = (orb?.optDouble("r", 0.10) ?: 0.10).toFloat().coerceIn(0.02f, 0.3f),
                orbHalo = color(orb?.optString("halo", "#33FFFFFF") ?: "#33FFFFFF") ?: return null,
                ridges = ridges,
                pavilionRidge = (pavilion?.optInt("ridge", 0) ?: -1).coerceIn(-1, ridges.size - 1),
                pavilionX = (pavilion?.optDouble("x", 0.30) ?: 0.30).toFloat().coerceIn(0.05f, 0.95f),
                pavilionColor = color(pavilion?.optString("color", "#FFFFFFFF") ?: "#FFFFFFFF") ?: return null,
                pineCount = (pines?.optInt("count", 0) ?: 0).coerceIn(0, 12),
                pineColor = color(pines?.optString("color", "#FF000000") ?: "#FF000000") ?: return null,
                birdFlock = (birds?.optInt("count", 0) ?: 0).coerceIn(0, 8),
                birdColor = color(birds?.optString("color", "#FFFFFFFF") ?: "#FFFFFFFF") ?: return null,
                stars = s.optInt("stars", 0).coerceIn(0, 120),
                waveLines = (waves?.optInt("count", 0) ?: 0).coerceIn(0, 6),
                waveColor = color(waves?.optString("color", "#33FFFFFF") ?: "#33FFFFFF") ?: return null,
                seal = color(s.optString("seal", "#FFFFFFFF")) ?: return null,
            )
        }

        /** Map a font choice to a system typeface; unknown keys fall back to serif. */
        private fun face(key: String): Typeface = when (key) {
            "sans-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "mono-bold" -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            "serif-bold" -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
            "mono" -> Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
            "sans" -> Typeface.create("sans-serif", Typeface.NORMAL)
            else -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        }

        /**
         * Lay a pack over a [JinTheme] (the bundled `jin` by default). Every layer the
         * pack does not supply keeps the base's value; security tones always come from JIN.
         */
        fun toTheme(p: ThemePack, base: JinTheme = Themes.JIN): JinTheme {
            // A null layer keeps every matching field of base; id and name are always the pack's.
            val c = p.palette; val s = p.type; val ic = p.icons
            return base.copy(
                id = p.id, name = p.name,
                blurb = p.blurb.ifEmpty { base.blurb },
                // Universe packs are dressing; the name says so in the UI, always.
                roomName = "universe pack · ${p.universe}",
                bg = c?.bg ?: base.bg, surface = c?.surface ?: base.surface,
                surfaceHi = c?.surfaceHi ?: base.surfaceHi, accent = c?.accent ?: base.accent,
                onAccent = c?.onAccent ?: base.onAccent,
                text = c?.text ?: base.text, muted = c?.muted ?: base.muted,
                // Security tones are JIN's own, chosen for light or dark only.
                ok = SecurityColors.ok(c?.light ?: base.light),
                bad = SecurityColors.bad(c?.light ?: base.light),
                light = c?.light ?: base.light,
                // Type, layout and motion: authored by a pack, else the base's own.
                titleFont = s?.let { face(it.title) } ?: base.titleFont,
                bodyFont = s?.let { face(it.body) } ?: base.bodyFont,
                titleSize = s?.titleSize ?: base.titleSize,
                titleCaps = s?.titleCaps ?: base.titleCaps,
                radiusDp = s?.radiusDp ?: base.radiusDp,
                layout = s?.layout ?: base.layout,
                backdrop = s?.backdrop ?: base.backdrop,
                enter = s?.enter ?: base.enter,
                // Nav and glyphs: names only; JIN draws them.
                navGlyphs = ic?.nav ?: base.navGlyphs,
                glyphs = base.glyphs + (ic?.glyphs ?: emptyMap()),
                // Scenery is not applied here.
            )
        }

        fun color(s: String?): Int? {
            if (s == null || !HEX.matches(s)) return null
            val v = s.substring(1).toLong(16)
            // Six-digit colours get a full alpha byte, and eight digits are read as AARRGGBB.
            // "#112233" becomes 0xFF112233. The Long-to-Int conversion keeps those bits, so opaque
            // colours are negative Ints.
            return (if (s.length == 7) v or 0xFF000000L else v).toInt()
        }

        // A glyph is one code point (a single icon, emoji included), never text and
        // never a control character.
        private fun glyph(s: String?): String? {
            val t = s?.trim() ?: return null
            // Exactly one code point is allowed. An emoji stored as a surrogate pair passes, while
            // sequences of several code points, such as flags or joined emoji, are refused.
            if (t.isEmpty() || t.codePointCount(0, t.length) != 1) return null
            if (t.any { Character.isISOControl(it) }) return null
            return t
        }

        // Strip control and markup characters, trim, and cap the length.
        private fun clean(s: String, max: Int): String =
            s.replace(Regex("[\\p{Cntrl}<>&\"']"), "").trim().take(max)

        /** Max `{`/`[` nesting depth, skipping string contents. */
        fun depthOf(s: String): Int {
            var depth = 0; var peak = 0; var inStr = false; var esc = false
            for (c in s) {
                if (inStr) {
                    // After a backslash the next character is skipped, so an escaped quote does
                    // not end the string. Brackets inside strings are never counted: {"a":"\"["}
                    // has depth 1.
                    when { esc -> esc = false; c == '\\' -> esc = true; c == '"' -> inStr = false }
                } else when (c) {
                    '"' -> inStr = true
                    '{', '[' -> { depth++; if (depth > peak) peak = depth }
                    '}', ']' -> depth--
                }
            }
            // Stray closers can drive depth below zero; only the highest depth reached is
            // returned.
            return peak
        }

        /**
         * Fold a label for trust-word matching: NFKD-decompose, lower-case, drop marks,
         * control and format characters, map leetspeak and common look-alike letters
         * to Latin, and keep only letters and digits.
         */
        fun normalizeForSpoof(s: String): String {
            // NFKD splits accented and compatibility forms into a base letter plus marks. The
            // marks are dropped below, so "vérified" folds to "verified".
            val nfd = Normalizer.normalize(s, Normalizer.Form.NFKD)
            var t = nfd.lowercase()
            val folded = StringBuilder()
            for (raw in t) {
                val kind = Character.getType(raw)
                if (kind == Character.NON_SPACING_MARK.toInt() ||
                    kind == Character.ENCLOSING_MARK.toInt() ||
                    kind == Character.COMBINING_SPACING_MARK.toInt() ||
                    kind == Character.CONTROL.toInt() ||
                    kind == Character.FORMAT.toInt()) continue
                folded.append(
                    when (raw) {
                        '0' -> 'o'
                        '1', '!', '|', 'l', '\u04C0' -> 'i'
                        '3' -> 'e'
                        '4', '@' -> 'a'
                        '5', '$' -> 's'
                        '7' -> 't'
                        // Cyrillic, Greek and other look-alikes of Latin letters.
                        '\u0430', '\u03B1', '\u0251' -> 'a'
                        '\u0432', '\u03B2' -> 'b'
                        '\u0441', '\u03F2', '\u217D' -> 'c'
                        '\u0501', '\u217E' -> 'd'
                        '\u0435', '\u03B5', '\u04BD' -> 'e'
                        '\u043D', '\u04BB', '\u03B7' -> 'h'
                        '\u0456', '\u0131', '\u03B9', '\u04CF', '\u0269' -> 'i'
                        '\u0458' -> 'j'
                        '\u043A', '\u03BA' -> 'k'
                        '\u043C' -> 'm'
                        '\u043E', '\u03BF', '\u0585', '\u03C3' -> 'o'
                        '\u0440', '\u03C1' -> 'p'
                        '\u051B' -> 'q'
                        '\u0433' -> 'r'
                        '\u0455', '\u0282' -> 's'
                        '\u0442', '\u03C4' -> 't'
                        '\u03C5', '\u057D' -> 'u'
                        '\u03BD', '\u0475' -> 'v'
                        '\u051D', '\u0461', '\u03C9' -> 'w'
                        '\u0445', '\u03C7' -> 'x'
                        '\u0443', '\u03B3' -> 'y'
                        '\u0290' -> 'z'
                        else -> raw
                    }
                )
            }
            t = folded.toString()
            // Only letters and digits survive, so spaces and punctuation between letters cannot
            // break up a trust word.
            return t.filter { it.isLetterOrDigit() }
        }

        /**
         * Matching is by substring after folding. "V3r1f1ed" and "v.e.r.i.f.i.e.d" both fold to
         * "verified" and are caught, and so is any longer word that contains a trust word.
         */
        fun spoofsTrust(s: String): Boolean {
            val z = normalizeForSpoof(s)
            return SPOOF_WORDS.any { it in z }
        }

        // Words that make a label read as a trust mark or as JIN's own.
        private val SPOOF_RAW = listOf(
            "verified", "official", "trusted", "certified", "authentic", "approved",
            "exampleco", "examplegroup", "capsa",
        )
        /**
         * The trust words go through the same folding as labels, so its own rewrites apply on both
         * sides and still match. The letter l becomes i, so "official" is stored as "officiai".
         */
        private val SPOOF_WORDS by lazy { SPOOF_RAW.map { normalizeForSpoof(it) } }

        // ---- WCAG contrast over LINEARISED channels (not naive sRGB) ----

        private fun linearize(c: Int): Double {
            val cs = c / 255.0
            // WCAG 2 sRGB linearisation: 0 maps to 0 and 255 to 1.0, and values up to 0.03928 use
            // the linear segment.
            return if (cs <= 0.03928) cs / 12.92 else Math.pow((cs + 0.055) / 1.055, 2.4)
        }

        private fun luminance(rgb: Int): Double {
            val r = linearize((rgb shr 16) and 0xFF)
            val g = linearize((rgb shr 8) and 0xFF)
            val b = linearize(rgb and 0xFF)
            // Only the RGB bytes are read and alpha is masked away, so parse requires opaque
            // palette colours before comparing them.
            return 0.2126 * r + 0.7152 * g + 0.0722 * b
        }

        fun contrast(a: Int, b: Int): Double {
            val l1 = luminance(a); val l2 = luminance(b)
            val hi = max(l1, l2); val lo = min(l1, l2)
            // The ratio runs from 1 (equal luminance) to 21 (white on black: 1.05 / 0.05). The
            // order of a and b does not matter.
            return (hi + 0.05) / (lo + 0.05)
        }
    }
}

/** The colours a pack supplies; [ThemePack.parse] checks them for opacity and contrast. */
data class PackPalette(
    val bg: Int, val surface: Int, val surfaceHi: Int, val accent: Int, val onAccent: Int,
    val text: Int, val muted: Int, val ok: Int, val bad: Int,
    val light: Boolean,
)

/**
 * Type skeleton as CHOICES (no bytes). Layout, backdrop and motion are JIN's own
 * enums, so a pack picks a presentation, it never supplies code.
 */
data class PackType(
    val title: String, val body: String,
    val titleSize: Float, val titleCaps: Boolean,
    val radiusDp: Int,
    val layout: HomeLayout,
    val backdrop: Backdrop,
    val enter: Enter,
)

/** Icon picks as NAMES (no art); JIN draws them. Nav stays 5 slots. */
data class PackIcons(val nav: List<String>?, val glyphs: Map<String, String>)

/**
 * Scenery a pack supplies: sky colours, the celestial body, the ridge stack and
 * a few counted details, all as data (numbers and colours), never images or scripts.
 */
data class SceneSpec(
    val scene: String,              // id of the pack it came from
    val skyTop: Int, val skyMid: Int, val skyBottom: Int,
    val orbColor: Int, val orbX: Float, val orbY: Float, val orbR: Float, val orbHalo: Int,
    val ridges: List<Ridge>,
    val pavilionRidge: Int,         // which ridge carries structures; -1 = none
    val pavilionX: Float,
    val pavilionColor: Int,
    val pineCount: Int, val pineColor: Int,
    val birdFlock: Int, val birdColor: Int,
    val stars: Int,
    val waveLines: Int, val waveColor: Int,
    val seal: Int,
)

/** Price of a pack in csp; never negative. Nothing is charged here. */
data class PackPrice(val csp: Long) { val free: Boolean get() = csp <= 0 }
