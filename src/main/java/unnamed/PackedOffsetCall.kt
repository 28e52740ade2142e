/*
 * Suspending block that packs offsetX and offsetY into one Long and scrolls the receiver's logic
 * by it, ending with Unit. Each invoke runs a fresh copy from create, and the scope argument is
 * not used.
 */
package unnamed

// Scrolls the receiver's logic by an offset packed from two floats.
class PackedOffsetCall(
    @JvmField val receiver: ScrollableNode,
    @JvmField val offsetX: Float,
    @JvmField val offsetY: Float,
    completion: Resumable?
) : SuspendBlock(2, completion), BinaryFunction {
    @JvmField
    var started = false

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val scopeValue = scope as DebounceState?
        return (create(completion as Resumable?, scopeValue) as PackedOffsetCall).invokeSuspend(UnitValue.instance)
    }

    override fun create(completion: Resumable?, value: Any?): Resumable {
        return PackedOffsetCall(receiver, offsetX, offsetY, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (started) {
            if (!started) {
                Errors.fail("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            // Resumption only rethrows a failed scroll and then returns Unit.
            Results.throwOnFailure(result)
        } else {
            Results.throwOnFailure(result)
            // X's raw float bits fill the upper 32 bits and Y's the lower 32; the mask keeps Y's
            // sign extension from overwriting X. Example: X = 1.0f (0x3F800000) and Y = -1.0f
            // (0xBF800000) pack to 0x3F800000BF800000.
            val packed = (offsetX.toRawBits().toLong() shl 32) or (offsetY.toRawBits().toLong() and 0xFFFFFFFFL)
            // Set before scrollBy, so a suspended call resumes into the first branch.
            started = true
            val out = ScrollOps.scrollBy(receiver.logic, packed, this)
            val suspended = SuspendMarker.COROUTINE_SUSPENDED
            if (out === suspended) return suspended
        }
        return UnitValue.instance
    }
}
