package holdings.metanet.jincore

/** Whether a Jin screen of this app is in the foreground. */
object JinForeground {
    @Volatile var active = false
        private set

    fun setActive(on: Boolean) { active = on }
}
