package unnamed

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.util.packFloats

/** A pointer-input scope (Compose's AwaitPointerEventScope) with the gesture code's own names. */
class GestureScope(private val scope: AwaitPointerEventScope) : AwaitPointerEventScope by scope {
    /** Runs block within timeMillis (withTimeoutOrNull); null when it times out or there is no block. */
    suspend fun <T> execute(timeMillis: Long, block: (suspend AwaitPointerEventScope.() -> T)?): T? =
        if (block == null) null else withTimeoutOrNull(timeMillis, block)
}

/**
 * Waits until the pointer with this id moves past touch slop, handing the change and the distance
 * beyond slop to onSlop; null when the pointer lifts or another handler consumes it first.
 */
suspend fun GestureScope.awaitSlopOrCancellation(pointerId: Long, onSlop: SlopCallback): PointerInputChange? =
    awaitTouchSlopOrCancellation(PointerId(pointerId)) { change, overSlop -> onSlop.invoke(change, overSlop) }

/** The current event's pointer data: its changes, one per pointer. */
val PointerEvent.pointerData: PointerEvent
    get() = this

fun GestureScope.configuration(): ViewConfiguration = viewConfiguration

/** Waits for the next press of a pointer. */
suspend fun GestureScope.awaitNext(): PointerInputChange = awaitFirstDown()

/** When the change happened, in uptime milliseconds. */
val PointerInputChange.timestamp: Long
    get() = uptimeMillis

/** Whether the pointer was lifted in this change. */
fun PointerInputChange.isUp(): Boolean = changedToUp()

enum class GestureOutcome { Drag, Up, Cancel }

/**
 * What a drag does once past touch slop: consumes the change and records the distance beyond slop
 * in pointer.overSlop as a packed Offset. key numbers the call site that made it (13: awaitDragOutcome).
 */
class SlopCallback(@JvmField val pointer: AnimatedValue, @JvmField val key: Int) {
    fun invoke(change: PointerInputChange, overSlop: Offset) {
        change.consume()
        pointer.overSlop = packFloats(overSlop.x, overSlop.y)
    }
}

/** Press interactions go to an interaction source; handle emits one. */
typealias GestureHandler = MutableInteractionSource

typealias PointerPoint = PressInteraction.Press

/** The release that ends a press. */
typealias PointerEventWrapper = PressInteraction.Release

suspend fun MutableInteractionSource.handle(interaction: Interaction) = emit(interaction)
