package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.flow.FlowCollector

/** A slider's value range. */
data class Bounds(val start: Float, val end: Float)

/** A snapping slider's animated value, and where the range it settles in is sent. */
class SnapAnimation(
    @JvmField val value: Animatable<Float, AnimationVector1D>,
    @JvmField val sink: FlowCollector<Bounds>,
)

/**
 * Snaps a slider: animates anim.value with animationSpec; isEnabled tells whether snapping is on
 * at a given time.
 */
class SliderSnapper(
    @JvmField val anim: SnapAnimation,
    @JvmField val animationSpec: AnimationSpec<Float>,
    private val enabledAt: (Long) -> Boolean,
) {
    /** Animates the value to target with spec and returns the value it ended at. */
    suspend fun animateTo(spec: AnimationSpec<Float>, target: Float): Float =
        anim.value.animateTo(target, spec).endState.value

    fun isEnabled(time: Long): Boolean = enabledAt(time)
}
