package holdings.metanet.jincore

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.view.View
import kotlin.math.min
import kotlin.random.Random

/**
 * Draws a [SceneSpec] with plain shapes: sky gradient, stars, orb with halo, birds, the ridge stack
 * (each with its mist band, the pavilion on its ridge), pines on the front ridge and waves. Every
 * position is a fraction of the view's width or height.
 */
class SceneryView(ctx: Context, private val spec: SceneSpec) : View(ctx) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2 * resources.displayMetrics.density; strokeCap = Paint.Cap.ROUND
    }

    /** Heights (fractions of the view) at 2 * peaks + 1 even steps: valleys and seeded peaks in turn. */
    private fun heights(r: Ridge): FloatArray {
        val rnd = Random(r.seed)
        return FloatArray(2 * r.peaks + 1) { i -> r.base - r.amp * (if (i % 2 == 1) 0.6f + 0.4f * rnd.nextFloat() else 0.3f * rnd.nextFloat()) }
    }

    /** The ridge line's height at [fx], a fraction of the width. */
    private fun at(hs: FloatArray, fx: Float): Float {
        val p = fx * (hs.size - 1); val i = p.toInt().coerceAtMost(hs.size - 2)
        return hs[i] + (hs[i + 1] - hs[i]) * (p - i)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat(); val s = spec
        fill.shader = LinearGradient(0f, 0f, 0f, h, intArrayOf(s.skyTop, s.skyMid, s.skyBottom), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, w, h, fill); fill.shader = null
        // Stars: a fixed scatter over the upper half.
        val rnd = Random(s.stars); fill.color = 0xB3FFFFFF.toInt()
        repeat(s.stars) { c.drawCircle(rnd.nextFloat() * w, rnd.nextFloat() * h / 2, line.strokeWidth * 0.6f, fill) }
        val ox = s.orbX * w; val oy = s.orbY * h; val rr = s.orbR * min(w, h)
        fill.color = s.orbHalo; c.drawCircle(ox, oy, rr * 1.8f, fill)
        fill.color = s.orbColor; c.drawCircle(ox, oy, rr, fill)
        // Birds: small wings in a loose line trailing off to the orb's left.
        line.color = s.birdColor; val b = w * 0.015f
        for (i in 0 until s.birdFlock) {
            val x = ox - rr * 1.5f - i * w * 0.05f; val y = oy + (i % 2) * h * 0.025f - rr
            c.drawLines(floatArrayOf(x - b, y - b / 2, x, y, x, y, x + b, y - b / 2), line)
        }
        var front = FloatArray(0)
        s.ridges.forEachIndexed { n, r ->
            val hs = heights(r); front = hs
            val path = Path().apply {
                moveTo(0f, h); hs.forEachIndexed { i, y -> lineTo(w * i / (hs.size - 1), y * h) }; lineTo(w, h); close()
            }
            // Mist: fades in from clear just above the highest peak down to the ridge's base.
            val top = (hs.min() - 0.06f) * h
            fill.shader = LinearGradient(0f, top, 0f, r.base * h, r.mist and 0x00FFFFFF, r.mist, Shader.TileMode.CLAMP)
            c.drawRect(0f, top, w, r.base * h, fill); fill.shader = null
            fill.color = r.color; c.drawPath(path, fill)
            if (n == s.pavilionRidge) pavilion(c, s.pavilionX * w, at(hs, s.pavilionX) * h, w * 0.035f)
        }
        // Pines along the front ridge.
        fill.color = s.pineColor; val u = h * 0.03f
        for (i in 0 until s.pineCount) {
            val fx = (i + 0.5f) / s.pineCount; val x = fx * w; val y = at(front, fx) * h + u / 3
            c.drawRect(x - u / 8, y - u, x + u / 8, y, fill)
            c.drawPath(Path().apply { moveTo(x - u / 2, y - u / 2); lineTo(x, y - 2.2f * u); lineTo(x + u / 2, y - u / 2); close() }, fill)
        }
        // Waves: gentle curves across the bottom.
        line.color = s.waveColor
        for (i in 0 until s.waveLines) {
            val y = h * (0.9f + 0.02f * i); val p = Path().apply { moveTo(0f, y) }
            for (k in 0 until 8) p.quadTo(w * (k + 0.5f) / 8, y + (if (k % 2 == 0) -1 else 1) * h * 0.008f, w * (k + 1) / 8, y)
            c.drawPath(p, line)
        }
    }

    /** A two-eaved pavilion of size [u] standing at ([x], [y]). */
    private fun pavilion(c: Canvas, x: Float, y: Float, u: Float) {
        fill.color = spec.pavilionColor
        c.drawRect(x - 0.7f * u, y - 1.1f * u, x + 0.7f * u, y, fill)
        for (k in 0..1) {
            val e = y - (1.1f + 0.8f * k) * u; val half = (1.5f - 0.4f * k) * u
            c.drawPath(Path().apply { moveTo(x - half, e - 0.2f * u); lineTo(x, e - 0.8f * u); lineTo(x + half, e - 0.2f * u); lineTo(x, e); close() }, fill)
        }
    }
}
