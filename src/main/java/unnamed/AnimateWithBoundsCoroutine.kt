package unnamed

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
    @JvmField
    var state: AnimState? = null

    @JvmField
    var tracker: BooleanBox? = null

    /**
     * True once the animation has been launched. state and tracker are kept in fields so a resumed
     * pass can read them after suspension.
     */
    @JvmField
    var resumed = false

    override fun invoke(completion: Any?): Any? {
        return AnimateWithBoundsCoroutine(
            animatable,
            initialValue, target, maxDuration, completion as Resumable?
        ).invokeSuspend(UnitValue.instance)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val it = target
        val completion = resumed
        val mutatorMutex = animatable
        try {
            val localAnimationState: AnimState?
            val localAdaptiveAnimation: BooleanBox?
            if (completion) {
                if (!completion) {
                    Errors.fail("call to 'resume' before 'invoke' with coroutine")
                    return null
                }

                localAdaptiveAnimation = tracker
                localAnimationState = state

                Results.throwOnFailure(result)
            } else {
                Results.throwOnFailure(result)

                // The starting velocity comes from initialValue through the converter, before the
                // animation state is copied from it.
                mutatorMutex.state.velocity = mutatorMutex.converter.toVector.invoke(initialValue) as AnimVector?
                val initialSpacing = it.targetValue
                mutatorMutex.targetState.setValue(initialSpacing)
                // Marked running here. Both a normal finish and a cancellation set it back to
                // false.
                mutatorMutex.runningState.setValue(java.lang.Boolean.TRUE)

                val scrollState = mutatorMutex.state
                val flow = scrollState.valueState.getValue()

                localAnimationState = AnimState(
                    scrollState.typeConverter,
                    flow,
                    SessionState.copyOf(scrollState.velocity),
                    scrollState.lastFrameTimeNanos,
                    Long.MIN_VALUE,
                    scrollState.running
                )
                val vc = BooleanBox()
                localAdaptiveAnimation = vc
                val topEnd = FrameObserver(mutatorMutex, localAnimationState, vc, 0)
                // Saved before runAnimation because, if it suspends, the resumed pass reads these
                // fields rather than the locals.
                state = localAnimationState
                tracker = vc
                resumed = true
                val outcome = Launchers.runAnimation(localAnimationState, it, maxDuration, topEnd, this)
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                if (outcome === suspended) return suspended
            }

            // A true tracker flag reports BoundReached; otherwise the run counts as Finished.
            val endReason = if (localAdaptiveAnimation!!.value) EndReason.BoundReached else EndReason.Finished
            val scrollState = mutatorMutex.state
            scrollState.velocity.reset()
            scrollState.lastFrameTimeNanos = Long.MIN_VALUE
            mutatorMutex.runningState.setValue(java.lang.Boolean.FALSE)
            return AnimationOutcome(localAnimationState, endReason, 2)
        } catch (e: CancellationException) {
            val scrollState = mutatorMutex.state
            scrollState.velocity.reset()
            scrollState.lastFrameTimeNanos = Long.MIN_VALUE
            mutatorMutex.runningState.setValue(java.lang.Boolean.FALSE)
            throw e
        }
    }
}
