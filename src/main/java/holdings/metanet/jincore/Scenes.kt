package holdings.metanet.jincore

/** One ridge of a scene: seeded peaks around [base] (fraction of height), filled with [color], [mist] above. */
data class Ridge(val seed: Long, val base: Float, val amp: Float, val peaks: Int, val color: Int, val mist: Int)

/** Scene registry: JIN's own scene plus the scenes of installed packs, keyed by [SceneSpec.scene]. */
object Scenes {
    /** Dusk over the Jin river hills: a low sun, a pavilion, pines and a few birds. */
    val JIN = SceneSpec(
        scene = "jin",
        skyTop = 0xFF120E12.toInt(), skyMid = 0xFF3B2A2C.toInt(), skyBottom = 0xFFC27A45.toInt(),
        orbColor = 0xFFF3C66E.toInt(), orbX = 0.7f, orbY = 0.3f, orbR = 0.09f, orbHalo = 0x44F3C66E,
        ridges = listOf(
            Ridge(11, 0.62f, 0.18f, 3, 0xFF5A4A4E.toInt(), 0x66F3C66E),
            Ridge(13, 0.74f, 0.17f, 4, 0xFF3A2F33.toInt(), 0x55C9A0A0),
            Ridge(17, 0.88f, 0.14f, 5, 0xFF1C1618.toInt(), 0x00000000),
        ),
        pavilionRidge = 1, pavilionX = 0.3f, pavilionColor = 0xFFB8452F.toInt(),
        pineCount = 5, pineColor = 0xFF0D0A0B.toInt(),
        birdFlock = 3, birdColor = 0xFFF2E9D8.toInt(),
        stars = 0, waveLines = 0, waveColor = 0x33FFFFFF,
        seal = 0xFFD4A84B.toInt(),
    )

    private val byId = mutableMapOf(JIN.scene to JIN)

    /** The scene for a theme id; null when none is registered (built-ins other than `jin` have none). */
    @Synchronized
    fun forTheme(id: String?): SceneSpec? = byId[id]

    /** Register a pack's scene, replacing any with the same id. */
    @Synchronized
    fun register(spec: SceneSpec) { byId[spec.scene] = spec }
}
