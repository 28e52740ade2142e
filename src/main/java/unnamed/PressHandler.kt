package unnamed

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.geometry.Offset

/**
 * invoke always builds a fresh instance that carries the receiver and the packed Offset.
 */
class PressHandler(
    @JvmField val source: MutableInteractionSource?,
    @JvmField val target: PressState?,
    completion: Continuation<Any?>?,
) : SuspendLambda(3, completion), Function3<Any?, Any?, Any?, Any?> {
    @JvmField var resumed: Boolean = false
    @JvmField var receiver: PressGestureScope? = null
    @JvmField var value: Long = 0

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as PressGestureScope?
        val packed = (p2 as Offset).packed
        val completion = p3 as Continuation<Any?>?
        val step = PressHandler(source, target, completion)
        step.receiver = scope
        step.value = packed
        return step.invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (resumed) {
            ResultUtils.throwOnFailure(result)
        } else {
            ResultUtils.throwOnFailure(result)
            val currentReceiver = receiver
            val currentValue = value
            val currentSource = source
            // With a null source, this completes with Unit and PressStep is never run.
            if (currentSource != null) {
                val block = PressStep(currentReceiver, target, currentValue, currentSource, null)
                // Set before scoped can suspend, so a resume only rethrows a failure and returns
                // Unit.
                resumed = true
                val outcome = scoped(block, this)
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                if (outcome === suspended) {
                    return suspended
                }
            }
        }
        return Unit
    }
}
