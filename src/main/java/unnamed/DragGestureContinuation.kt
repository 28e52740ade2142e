package unnamed

import androidx.compose.ui.input.pointer.PointerInputChange

suspend fun GestureScope.awaitDragOutcome(pointer: AnimatedValue, pointerId: Long): GestureOutcome {
    val waited = awaitSlopOrCancellation(pointerId, SlopCallback(pointer, 13))
    // Both packed halves holding NaN mark an unset offset.
    return if (waited == null || (pointer.overSlop and 0x7fffffff7fffffffL) == 0x7fc000007fc00000L) {
        // With no drag or an unset offset, the last change alone picks Up or Cancel.
        val last = currentEvent.pointerData.changes.last()
        if (!last.isUp()) {
            GestureOutcome.Cancel
        } else {
            last.consume()
            GestureOutcome.Up
        }
    } else {
        GestureOutcome.Drag
    }
}

suspend fun GestureScope.awaitEventAfter(point: PointerInputChange): PointerInputChange {
    val start = point.timestamp
    configuration()
    // Waits for an event at least 40 ms after the given one.
    val threshold = start + 40L
    var current: PointerInputChange
    do {
        current = awaitNext()
    } while (current.timestamp < threshold)
    return current
}
