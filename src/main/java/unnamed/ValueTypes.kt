package unnamed

import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.text.font.Font
import androidx.emoji2.text.EmojiCompat
import kotlinx.coroutines.Job

/** Time-stamped values along one axis, from which a velocity follows (Compose's VelocityTracker1D). */
class FloatList {
    @JvmField
    val tracker = VelocityTracker1D(isDataDifferential = false)

    fun add(time: Long, value: Float) {
        tracker.addDataPoint(time, value)
    }
}

/** A font as a typeface cache keys it (Compose's Font). */
interface Source : Font

/** A value with its string id. */
abstract class TaggedValue(@JvmField val id: String, @JvmField val value: Any?)

/** An EmojiCompat configuration whose metadata comes from loader. */
class Config(loader: EmojiCompat.MetadataRepoLoader) : EmojiCompat.Config(loader)

/** Converts an animation's values to and from vectors (Compose's TwoWayConverter). */
interface TimeScale : TwoWayConverter<Any?, AnimationVector>

/** An animation's vector (such as its velocity) at some play time. */
class Span(@JvmField val vector: AnimationVector)

/** The job that waiters wait on. */
class Subscriber(@JvmField val job: Job)

/**
 * A waiter on subscriber's job: onComplete gets the completion cause (null when the job completed
 * normally); onCancelling asks for it as soon as the job starts cancelling.
 */
abstract class BaseWaiter(@JvmField val subscriber: Subscriber, @JvmField val onCancelling: Boolean) {
    abstract fun onComplete(result: Any?)
}
