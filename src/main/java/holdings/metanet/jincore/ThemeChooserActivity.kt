package holdings.metanet.jincore

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

/**
 * The theme chooser: lists the themes on this device, and for one theme lets the user tick the layers
 * to take from it. Apply saves the choice and repaints this screen in it at once.
 */
class ThemeChooserActivity : JinScreenActivity() {
    override val app: JinApp get() = AppLinks.byPackage(packageName) ?: JinApp.SHELL
    override val appTitle = "Themes"
    override fun showFooter() = false

    // The layers ticked on the open theme's sheet; all of them when it opens.
    private var ticked = setOf<ThemeLayer>()

    override fun build(route: String, my: Int) {
        val listings = LocalThemeCatalog.listings()
        if (route == "home") {
            // A ✓ marks each theme the current choice takes a layer from.
            val used = ThemeClient.current(this).let { c -> ThemeLayer.entries.map(c::idFor) }
            card {
                for (l in listings) row(this, l.name, l.universe, if (l.id in used) "✓" else null) {
                    ticked = ThemeMarketModel.layerChoices(l).toSet(); open("theme/${l.id}")
                }
            }
            return
        }
        val l = listings.find { route == "theme/${it.id}" } ?: return
        card {
            row(this, l.name, l.blurb)
            addView(LinearLayout(context).apply {
                for (layer in ThemeMarketModel.layerChoices(l)) addView(chip(layer.label, layer in ticked) {
                    ticked = if (layer in ticked) ticked - layer else ticked + layer; render()
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = dp(6) })
            })
        }
        primary(button("Apply") {
            val c = ThemeMarketModel.applyLayers(ThemeClient.current(this), l.id, ticked, listings)
            ThemeClient.save(this, c); applyChoice(c); home()
        })
    }
}
