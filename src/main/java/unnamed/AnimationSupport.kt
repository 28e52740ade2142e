@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.compose.animation.core.Animation
import androidx.compose.animation.core.AnimationConstants
import androidx.compose.animation.core.AnimationEndReason
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.copy
import androidx.compose.animation.core.newInstance
import androidx.compose.animation.core.spring
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.ExperimentalComposeApi
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.monotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.geometry.Offset
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import java.util.concurrent.CancellationException

typealias AnimVector = AnimationVector

typealias AnimationTarget = Animation<Any?, AnimationVector>

typealias EndReason = AnimationEndReason

/** Two floats packed in one long, x in the high half: an Offset. */
typealias PackedOffset = Offset

val Offset.packed: Long
    get() = packedValue

fun AnimationVector.copyVector(): AnimationVector = copy()

/** Sets every component to zero. */
fun AnimationVector?.reset() {
    if (this == null) return
    for (i in 0 until size) this[i] = 0f
}

fun <T> State<T>.getValue(): T = value

fun <T> MutableState<T>.setValue(value: T) {
    this.value = value
}

val <T, V : AnimationVector> TwoWayConverter<T, V>.toVector: (T) -> V
    get() = convertToVector

/**
 * The state of a running animation (Compose's AnimationState): value as snapshot state, velocity
 * as a vector, and the frame times.
 */
class AnimState(
    @JvmField val typeConverter: TwoWayConverter<Any?, AnimationVector>,
    initialValue: Any?,
    initialVelocity: AnimVector?,
    @JvmField var lastFrameTimeNanos: Long,
    @JvmField var finishedTimeNanos: Long,
    @JvmField var running: Boolean,
) {
    @JvmField
    val valueState: MutableState<Any?> = mutableStateOf(initialValue)

    @JvmField
    var velocity: AnimVector? = initialVelocity?.copyVector() ?: typeConverter.convertToVector(initialValue).newInstance()

    var value: Any?
        get() = valueState.value
        set(value) {
            valueState.value = value
        }
}

/**
 * Runs animation on this state until it finishes or is stopped by clearing running, calling
 * observer after each frame (Compose's AnimationState.animate). The first frame plays at
 * startTimeNanos, or at the next frame when that is unspecified.
 */
suspend fun AnimState.animate(animation: AnimationTarget, startTimeNanos: Long, observer: FrameObserver) {
    var startTime = startTimeNanos
    fun frame(frameTimeNanos: Long, durationScale: Float) {
        val playTimeNanos =
            if (durationScale == 0f) animation.durationNanos else ((frameTimeNanos - startTime) / durationScale).toLong()
        lastFrameTimeNanos = frameTimeNanos
        value = animation.getValueFromNanos(playTimeNanos)
        velocity = animation.getVelocityVectorFromNanos(playTimeNanos)
        if (animation.isFinishedFromNanos(playTimeNanos)) {
            finishedTimeNanos = frameTimeNanos
            running = false
        }
        observer.onFrame()
    }
    running = true
    try {
        if (startTime == AnimationConstants.UnspecifiedTime) {
            val scale = durationScale(coroutineContext)
            withFrameNanos {
                startTime = it
                frame(it, scale)
            }
        } else {
            frame(startTime, durationScale(coroutineContext))
        }
        while (running) {
            val scale = durationScale(coroutineContext)
            withFrameNanos { frame(it, scale) }
        }
    } catch (e: CancellationException) {
        running = false
        throw e
    }
}

/** How much slower animations run in this context (0: they jump to the end). */
private fun durationScale(context: CoroutineContext): Float {
    val scale = context[MotionDurationScale]?.scaleFactor ?: 1f
    check(scale >= 0f) { "negative animation duration scale" }
    return scale
}

/**
 * A value that animates toward targets, one animation at a time (Compose's Animatable), kept
 * within the optional bounds.
 */
class AnimatedValue(
    initialValue: Any?,
    converter: TwoWayConverter<*, *>,
    @JvmField val lowerBound: Any? = null,
    @JvmField val upperBound: Any? = null,
) {
    @Suppress("UNCHECKED_CAST")
    @JvmField
    val converter: TwoWayConverter<Any?, AnimationVector> = converter as TwoWayConverter<Any?, AnimationVector>

    @JvmField
    val state = AnimState(this.converter, initialValue, null, AnimationConstants.UnspecifiedTime, AnimationConstants.UnspecifiedTime, false)

    /** Lets one animation or snap run at a time. */
    @JvmField
    val lock = MutatorMutex()

    @JvmField
    val targetState: MutableState<Any?> = mutableStateOf(initialValue)

    @JvmField
    val runningState: MutableState<Any?> = mutableStateOf(false)

    /** The distance past touch slop that a drag records, as a packed offset; both halves NaN when none. */
    @JvmField
    var overSlop: Long = Offset.Unspecified.packed

    /** value pulled within the bounds, component by component. */
    fun clamp(value: Any?): Any? {
        if (lowerBound == null && upperBound == null) return value
        val vector = converter.convertToVector(value)
        val lower = lowerBound?.let { converter.convertToVector(it) }
        val upper = upperBound?.let { converter.convertToVector(it) }
        var clamped = false
        for (i in 0 until vector.size) {
            if (lower != null && vector[i] < lower[i]) {
                vector[i] = lower[i]
                clamped = true
            }
            if (upper != null && vector[i] > upper[i]) {
                vector[i] = upper[i]
                clamped = true
            }
        }
        return if (clamped) converter.convertFromVector(vector) else value
    }

    /** Clears what a running animation leaves: velocity, frame time and the running flag. */
    fun endAnimation() {
        state.velocity.reset()
        state.lastFrameTimeNanos = AnimationConstants.UnspecifiedTime
        runningState.setValue(false)
    }

    companion object {
        /**
         * Animates the value to targetValue with animationSpec, from its current value and
         * velocity; returns the AnimationOutcome.
         */
        @JvmStatic
        fun animateTo(
            animatable: AnimatedValue,
            targetValue: Any?,
            animationSpec: AnimationSpec<Any?>,
            completion: Continuation<Any?>,
        ): Any? = callSuspending(completion) {
            val state = animatable.state
            val converter = animatable.converter
            val velocity = converter.convertFromVector(state.velocity ?: converter.convertToVector(state.value).newInstance())
            val animation = TargetBasedAnimation(animationSpec, converter, state.value, targetValue, velocity)
            val startTime = state.lastFrameTimeNanos
            animatable.lock.mutate {
                AnimateWithBoundsCoroutine(animatable, velocity, animation, startTime, null).callBlock()
            }
        }
    }
}

/** A modifier node that moves by an animated offset. */
class AnimatedNode(@JvmField val animatable: AnimatedValue) : Modifier.Node()

object AnimationDefaults {
    /** The default spring for offsets. */
    @JvmField
    val spring: AnimationSpec<Any?> = spring(visibilityThreshold = Offset.VisibilityThreshold)
}

/** How an animation run ended, with its final state. */
class AnimationOutcome(@JvmField val endState: AnimState?, @JvmField val endReason: EndReason, @JvmField val kind: Int)

/**
 * After each frame, copies the running animation's state into the animatable's; a value out of
 * bounds is clamped, stops the animation and sets boundReached.
 */
class FrameObserver(
    @JvmField val animatable: AnimatedValue,
    @JvmField val endState: AnimState,
    @JvmField val boundReached: BooleanBox,
    @JvmField val kind: Int,
) {
    fun onFrame() {
        val state = animatable.state
        state.value = endState.value
        state.velocity = endState.velocity?.copyVector()
        state.finishedTimeNanos = endState.finishedTimeNanos
        state.lastFrameTimeNanos = endState.lastFrameTimeNanos
        state.running = endState.running
        val value = endState.value
        val clamped = animatable.clamp(value)
        if (clamped != value) {
            state.value = clamped
            endState.value = clamped
            endState.running = false
            boundReached.value = true
        }
    }
}

/** Ends any animation and sets the value and target to target, within bounds (snapTo). */
class SnapAction(
    @JvmField val animatable: AnimatedValue,
    @JvmField val target: Any?,
    completion: Resumable?,
) : SuspendBody(1, completion), UnaryFunction {
    override fun invoke(completion: Any?): Any? = start(null, completion)

    override fun copy(completion: Resumable?): SuspendBody = SnapAction(animatable, target, completion)

    override suspend fun body(argument: Any?): Any? {
        animatable.endAnimation()
        val clamped = animatable.clamp(target)
        animatable.state.value = clamped
        animatable.targetState.setValue(clamped)
        return kotlin.Unit
    }
}

/** Runs action while holding lock (MutatorMutex.mutate at the default priority). */
class LockedBlock(
    @JvmField val lock: MutatorMutex,
    @JvmField val action: UnaryFunction,
    completion: Resumable?,
    @JvmField val kind: Int,
) : SuspendBody(2, completion), BinaryFunction {
    override fun invoke(scope: Any?, completion: Any?): Any? = start(scope, completion)

    override fun copy(completion: Resumable?): SuspendBody = LockedBlock(lock, action, completion, kind)

    override suspend fun body(argument: Any?): Any? = lock.mutate { action.callBlock() }
}

/** A frame callback that returns the frame time. */
class FrameCallback(@JvmField val kind: Int) : (Long) -> Any? {
    override fun invoke(frameTimeNanos: Long): Any? = frameTimeNanos
}

object FrameClocks {
    /** The context's frame clock; it must have one. */
    @OptIn(ExperimentalComposeApi::class)
    @JvmStatic
    fun of(context: CoroutineContext): MonotonicFrameClock = context.monotonicFrameClock
}

/** withFrameNanos(onFrame) for a caller that passes its continuation explicitly. */
fun MonotonicFrameClock.withFrame(onFrame: (Long) -> Any?, completion: Continuation<Any?>): Any? =
    callSuspending(completion) { withFrameNanos(onFrame) }
