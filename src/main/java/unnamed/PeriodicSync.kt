package unnamed

/**
 * invoke always builds a fresh instance that carries the receiver and the packed ah0.a value.
 */
class PeriodicSync(
    @JvmField val source: ud0?,
    @JvmField val target: a51?,
    completion: Continuation<Any?>?,
) : SuspendLambda(3, completion), Function3<Any?, Any?, Any?, Any?> {
    @JvmField var resumed: Boolean = false
    @JvmField var receiver: co0? = null
    @JvmField var value: Long = 0

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val scope = p1 as co0?
        val packed = (p2 as ah0).a
        val completion = p3 as Continuation<Any?>?
        val step = PeriodicSync(source, target, completion)
        step.receiver = scope
        step.value = packed
        return step.invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (resumed) {
            bw.throwOnFailure(result)
        } else {
            bw.throwOnFailure(result)
            val currentReceiver = receiver
            val currentValue = value
            val currentSource = source
            // With a null source, this completes with Unit and b51 is never run.
            if (currentSource != null) {
                val block = b51(currentReceiver, target, currentValue, currentSource, null)
                // Set before rm.z can suspend, so a resume only rethrows a failure and returns
                // Unit.
                resumed = true
                val outcome = rm.z(block, this)
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                if (outcome === suspended) {
                    return suspended
                }
            }
        }
        return Unit
    }
}
