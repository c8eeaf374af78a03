/*
 * Holds theme packs as raw JSON string literals, with ALL_JSON listing each one, so adding a pack
 * means declaring its string and appending it to that list.
 */
package holdings.metanet.jincore

/** Theme packs bundled with the app, available without the network. */
object BundledPacks {

/**
 * One pack in the jin-theme-pack/1 schema, with layers for palette, type, icons, scenery and
 * sounds. Colours are written with six or eight hex digits, and the four ridges have rising base
 * values from 0.60 to 0.97. This is a Kotlin raw string, so backslashes stay literal, but a dollar
 * sign followed by a name would still be interpolated when editing the JSON.
 */
val THREE_KINGDOMS: String = """{"schema":"jin-theme-pack/1","id":"three-kingdoms","name":"Three Kingdoms · 三國","universe":"three-kingdoms","author":"jin-council","version":1,
 "blurb":"War-banner vermilion on river-valley slate: three realms, one river, watchtowers in the mist.","price":{"csp":0},
 "layers":{
  "palette":{"bg":"#0E1218","surface":"#171D26","surfaceHi":"#1F2A38","accent":"#D9573B","onAccent":"#14100C","text":"#EFE7D6","muted":"#9BA6B3","ok":"#6FCF97","bad":"#F0624D"},
  "type":{"title":"serif-bold","body":"serif","titleSize":27,"titleCaps":false,"radius":14,"layout":"grid2","backdrop":"lattice","enter":"unfurl"},
  "icons":{"nav":["城","寶","社","學","更"],"glyphs":{"capsa":"寶","social":"社","school":"學","layers":"層","nodes":"節","court":"朝","themes":"彩","search":"尋","messenger":"信","agents":"將","shell":"殿"}},
  "scenery":{"sky":["#0B0F16","#2B3A4E","#B9694A"],"orb":{"color":"#F2C46B","x":0.74,"y":0.27,"r":0.10,"halo":"#44D9573B"},
   "ridges":[{"seed":101,"base":0.60,"amp":0.19,"peaks":3,"color":"#3D5568","mist":"#66F2C46B"},
             {"seed":103,"base":0.72,"amp":0.19,"peaks":4,"color":"#27394B","mist":"#667FA3BF"},
             {"seed":107,"base":0.84,"amp":0.16,"peaks":3,"color":"#16222E","mist":"#554F6C85"},
             {"seed":109,"base":0.97,"amp":0.12,"peaks":5,"color":"#0A1017","mist":"#00000000"}],
   "pavilion":{"ridge":1,"x":0.72,"color":"#D9573B"},"pines":{"count":6,"color":"#070B10"},"birds":{"count":4,"color":"#EFE7D6"},"stars":0,"seal":"#F2C46B"},
  "sounds":{"default":"off"}}}"""

// Every bundled pack.
val ALL_JSON: List<String> = listOf(THREE_KINGDOMS)
}
