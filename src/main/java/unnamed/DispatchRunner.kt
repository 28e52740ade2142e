package unnamed

class DispatchRunner(
    private val mode: Byte,
    private val owner: TaskOwner
) {
    // Collects for good; the source never completes.
    suspend fun run() {
        // Mode 0 maps to the primary source and tag 0; any other mode maps to secondary and 1.
        val source = if (mode.toInt() == 0) EventSources.primary else EventSources.secondary
        source.events.collect(DispatchTask(owner, (if (mode.toInt() == 0) 0 else 1).toByte()))
    }
}
