package unnamed

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.ui.Modifier

typealias UiNode = Modifier.Node

typealias MutationPriority = MutatePriority

/** A modifier node that scrolls through its logic. */
class ScrollableNode(@JvmField val logic: ScrollOps) : Modifier.Node()

/**
 * Scrolls a ScrollableState along one axis (Compose's ScrollingLogic). Offsets and velocities
 * are packed as two floats, x in the high half; only the component along the axis counts, and
 * reverseDirection flips its sign on the way to the state.
 */
class ScrollOps(
    @JvmField val state: ScrollableState,
    @JvmField val orientation: Orientation,
    @JvmField val reverseDirection: Boolean,
    @JvmField val flingBehavior: FlingBehavior,
) {
    /** The scope of the scroll that is running, if any. */
    private var scrollScope: ScrollScope? = null

    fun axisValue(packed: Long): Float =
        Float.fromBits((if (orientation == Orientation.Horizontal) packed ushr 32 else packed).toInt())

    fun toPacked(axisValue: Float): Long {
        // The other component is 0f, whose bits are all zero.
        val bits = axisValue.toRawBits().toLong() and 0xFFFFFFFFL
        return if (orientation == Orientation.Horizontal) bits shl 32 else bits
    }

    fun reverseIfNeeded(value: Float): Float = if (reverseDirection) -value else value

    /** Inside a running scroll: scrolls by offset and returns the part consumed, packed. */
    fun scrollBy(offset: Long): Long {
        val scope = checkNotNull(scrollScope) { "scrollBy is only allowed inside scroll" }
        return toPacked(reverseIfNeeded(scope.scrollBy(reverseIfNeeded(axisValue(offset)))))
    }

    /**
     * Runs block, written as (this logic, continuation), as a scroll at priority; within it the
     * block may call scrollBy.
     */
    fun scroll(priority: MutatePriority, block: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>): Any? =
        callSuspending(completion) {
            state.scroll(priority) {
                scrollScope = this
                try {
                    block.callBlock(this@ScrollOps)
                } finally {
                    scrollScope = null
                }
            }
        }

    /**
     * Flings with the packed velocity through the fling behavior. A mouse wheel's scroll is
     * already animated step by step, so its stop does not fling.
     */
    fun fling(velocity: Long, isMouseWheel: Boolean, completion: Continuation<Any?>): Any? =
        callSuspending(completion) {
            if (!isMouseWheel) {
                val axisVelocity = reverseIfNeeded(axisValue(velocity))
                state.scroll(MutatePriority.Default) {
                    with(flingBehavior) { performFling(axisVelocity) }
                }
            }
            kotlin.Unit
        }

    companion object {
        /**
         * Animates a scroll by offset, as an accessibility scroll does; returns the offset
         * scrolled, as a PackedOffset.
         */
        @JvmStatic
        fun scrollBy(logic: ScrollOps, offset: Long, completion: Continuation<Any?>): Any? =
            callSuspending(completion) {
                var scrolled = 0f
                logic.state.scroll(MutatePriority.Default) {
                    animate(0f, logic.axisValue(offset)) { value, _ ->
                        scrolled += logic.reverseIfNeeded(scrollBy(logic.reverseIfNeeded(value - scrolled)))
                    }
                }
                PackedOffset(logic.toPacked(scrolled))
            }
    }
}

/** Scrolls its invoking ScrollOps by a packed offset; returns the offset consumed. */
class ScrollBlock(@JvmField val offset: Long, completion: Resumable?) : SuspendBody(2, completion), BinaryFunction {
    override fun invoke(logic: Any?, completion: Any?): Any? = start(logic, completion)

    override fun copy(completion: Resumable?): SuspendBody = ScrollBlock(offset, completion)

    override suspend fun body(argument: Any?): Any? = PackedOffset((argument as ScrollOps).scrollBy(offset))
}
