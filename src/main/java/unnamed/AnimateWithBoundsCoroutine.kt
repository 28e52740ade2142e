/*
 * Runs an animation on animatable and returns an AnimationOutcome that says whether a bound was
 * reached or the animation finished. On first entry it seeds the velocity from initialValue,
 * stores the target and marks the animation running. It then copies the live state into a local
 * AnimState and passes that copy, a FrameObserver and a shared BooleanBox to
 * Launchers.runAnimation. The fields state, tracker and resumed carry the copy, the flag and the
 * entry marker across a suspension, so the resume branch can read them back. Whether the run ends
 * normally or by CancellationException, velocity is reset, the frame time is cleared and running
 * is set false.
 */
package unnamed

import androidx.compose.animation.core.AnimationConstants
import java.util.concurrent.CancellationException

// Runs an animation on [animatable] and reports whether it stopped at a bound or finished;
// the running state is reset when it ends or is cancelled.
class AnimateWithBoundsCoroutine(
    @JvmField val animatable: AnimatedValue,
    @JvmField val initialValue: Any?,
    @JvmField val target: AnimationTarget,
    @JvmField val maxDuration: Long,
    completion: Resumable?
) : SuspendBlock(1, completion), UnaryFunction {
    /**
     * Local AnimState copy, stored before the launch so that a resumed call returns the same
     * object in its outcome.
     */
    @JvmField
    var state: AnimState? = null

    /**
     * BooleanBox shared with the FrameObserver; after the run its value picks BoundReached or
     * Finished.
     */
    @JvmField
    var tracker: BooleanBox? = null

    /**
     * Becomes true just before runAnimation, so any later invokeSuspend call takes the resume
     * branch instead of restarting the animation.
     */
    @JvmField
    var resumed = false

    /**
     * Each invoke builds a new instance from the same four arguments and starts it, so separate
     * calls never share state, tracker or resumed.
     */
    override fun invoke(completion: Any?): Any? {
        return AnimateWithBoundsCoroutine(
            animatable,
            initialValue, target, maxDuration, completion as Resumable?
        ).invokeSuspend(UnitValue.instance)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val it = target
        val completion = resumed
        try {
            val localAnimationState: AnimState?
            val boundReached: BooleanBox?
            if (completion) {
                if (!completion) {
                    Errors.fail("call to 'resume' before 'invoke' with coroutine")
                    return null
                }

                boundReached = tracker
                localAnimationState = state

                // A failed resumption result is rethrown here; if it is a CancellationException,
                // the catch below still clears the running state.
                Results.throwOnFailure(result)
            } else {
                Results.throwOnFailure(result)

                // initialValue is converted to the animation's vector form and becomes the
                // starting velocity.
                animatable.state.velocity = animatable.converter.toVector.invoke(initialValue)
                val targetValue = it.targetValue
                animatable.targetState.setValue(targetValue)
                animatable.runningState.setValue(java.lang.Boolean.TRUE)

                val animState = animatable.state
                val currentValue = animState.valueState.getValue()

                // The copy takes the live value, velocity and last frame time, with
                // AnimationConstants.UnspecifiedTime in the fifth slot.
                localAnimationState = AnimState(
                    animState.typeConverter,
                    currentValue,
                    SessionState.copyOf(animState.velocity),
                    animState.lastFrameTimeNanos,
                    AnimationConstants.UnspecifiedTime,
                    animState.running
                )
                val reachedFlag = BooleanBox()
                boundReached = reachedFlag
                val frameObserver = FrameObserver(animatable, localAnimationState, reachedFlag, 0)
                // These three writes must come before runAnimation, because if it suspends, only
                // these fields let the resumed call find the copy and the flag.
                state = localAnimationState
                tracker = reachedFlag
                resumed = true
                val outcome = Launchers.runAnimation(localAnimationState, it, maxDuration, frameObserver, this)
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                // On suspension the marker goes up to the caller, and the outcome is produced on a
                // later invokeSuspend.
                if (outcome === suspended) return suspended
            }

            // Example: if the observer left the box true, the result is BoundReached; if it stayed
            // false, Finished.
            val endReason = if (boundReached!!.value) EndReason.BoundReached else EndReason.Finished
            val animState = animatable.state
            // Same cleanup as the cancellation path: velocity zeroed, frame time unspecified,
            // running false.
            animState.velocity.reset()
            animState.lastFrameTimeNanos = AnimationConstants.UnspecifiedTime
            animatable.runningState.setValue(java.lang.Boolean.FALSE)
            return AnimationOutcome(localAnimationState, endReason, 2)
        } catch (e: CancellationException) {
            val animState = animatable.state
            animState.velocity.reset()
            animState.lastFrameTimeNanos = AnimationConstants.UnspecifiedTime
            animatable.runningState.setValue(java.lang.Boolean.FALSE)
            throw e
        }
    }
}
