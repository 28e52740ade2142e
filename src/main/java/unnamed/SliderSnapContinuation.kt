/*
 * Rounds a value away from zero, animates toward it, then may emit a range to the animation sink.
 */
package unnamed

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

suspend fun SliderSnapper.snapValue(
    value: Float,
    range: Bounds,
    snapEnabled: Boolean,
    time: Long,
) {
    val snapped = if (value.isNaN() || value.isInfinite()) value else {
        // For example, 2.3 becomes 3 and -2.3 becomes -3.
        if (value > 0f) ceil(value) else floor(value)
    }

    val finalValue = animateTo(animationSpec, snapped)

    if (snapEnabled) {
        val enabled = isEnabled(time)

        val adjustedRange = when {
            // The end grows by 1 only if enabled, the range width is not positive, and the
            // animation ended at least 1 away from the snapped target.
            !enabled || (range.end - range.start) > 0f || abs(snapped - finalValue) < 1f -> range
            else -> range.copy(end = range.end + 1f)
        }

        anim.sink.emit(adjustedRange)
    }
}
