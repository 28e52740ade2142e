/*
 * Suspending block that scrolls, flings or animates source by a packed Long offset, with kind
 * selecting the job. Kind 0 scrolls the node's logic through ScrollOps.scrollBy, and kind 1 runs a
 * ScrollBlock under UserInput priority. Kinds 2 and 3 call fling, differing only in the boolean
 * passed, and any other kind animates an AnimatedNode's animatable to the offset with the default
 * spring. invoke builds a fresh instance for each call: kind 0 reads the offset from the
 * PackedOffset argument, while the others keep this instance's offset. started flips before the
 * suspending call, so a resumption only rethrows a failed result.
 */
package unnamed

// Suspending block that works on a node with a packed long offset; [kind] selects the job.
class LongValueCoroutine : SuspendBlock, BinaryFunction {
    /**
     * False on a new instance; set just before the job's suspending call, so the next
     * invokeSuspend takes the resume branch.
     */
    @JvmField
    var started = false

    @JvmField
    val kind: Byte

    /**
     * Declared as UiNode, but kinds 0 to 3 cast it to ScrollableNode and the rest to AnimatedNode;
     * a mismatched node throws ClassCastException in create or invokeSuspend.
     */
    @JvmField
    val source: UiNode

    /**
     * Mutable because kind 0 sets it after construction from the argument passed to invoke or
     * create.
     */
    @JvmField
    var offset: Long

    constructor(source: UiNode, offset: Long, completion: Resumable?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.source = source
        this.offset = offset
    }

    /**
     * Always kind 0; the offset stays 0 until the caller stores the packed value.
     */
    constructor(source: ScrollableNode, completion: Resumable?) : super(2, completion) {
        this.kind = 0
        this.source = source
        this.offset = 0L
    }

    override fun invoke(value: Any?, completion: Any?): Any? {
        val done = UnitValue.instance
        when (kind.toInt()) {
            0 -> {
                // For kind 0 the argument must be a PackedOffset, and its packed Long becomes the
                // scroll amount of the new instance.
                val packedOffset = (value as PackedOffset).packed
                val body = LongValueCoroutine(source as ScrollableNode, completion as Resumable?)
                body.offset = packedOffset
                return body.invokeSuspend(done)
            }

            else -> {
                // The scope goes to create, where kinds 1 and above ignore it and reuse this
                // instance's offset.
                val scope = value as DebounceState?
                return (create(completion as Resumable?, scope) as LongValueCoroutine).invokeSuspend(done)
            }
        }
    }

    override fun create(completion: Resumable?, value: Any?): Resumable {
        return when (kind.toInt()) {
            0 -> {
                val body = LongValueCoroutine(source as ScrollableNode, completion)
                body.offset = (value as PackedOffset).packed
                body
            }
            // Kinds 1 to 3 copy this instance's offset; any kind above 3 becomes kind 4 on an
            // AnimatedNode.
            1 -> LongValueCoroutine(source as ScrollableNode, offset, completion, 1)
            2 -> LongValueCoroutine(source as ScrollableNode, offset, completion, 2)
            3 -> LongValueCoroutine(source as ScrollableNode, offset, completion, 3)
            else -> LongValueCoroutine(source as AnimatedNode, offset, completion, 4)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var done: Any? = UnitValue.instance
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                // Kind 0 returns scrollBy's own result, or on resumption the resumed value, not
                // Unit.
                var outcome = result
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    val packedOffset = offset
                    val node = source as ScrollableNode
                    started = true
                    outcome = ScrollOps.scrollBy(node.logic, packedOffset, this)
                }

                return outcome
            }

            1 -> {
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    val logic = (source as ScrollableNode).logic
                    // The offset is handed to a ScrollBlock that runs under
                    // MutationPriority.UserInput on the node's logic.
                    val block = ScrollBlock(offset, null)
                    started = true
                    if (logic.scroll(
                            MutationPriority.UserInput,
                            block,
                            this
                        ) === suspended
                    ) done = suspended
                }

                return done
            }

            2 -> {
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    val logic = (source as ScrollableNode).logic
                    val packedOffset = offset
                    started = true
                    // Kind 2 passes true as fling's second argument; kind 3 below is the same call
                    // with false.
                    if (logic.fling(packedOffset, true, this) === suspended) done = suspended
                }

                return done
            }

            3 -> {
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    val logic = (source as ScrollableNode).logic
                    val packedOffset = offset
                    started = true
                    // Identical to kind 2 except for the false flag.
                    if (logic.fling(packedOffset, false, this) === suspended) done = suspended
                }

                return done
            }

            else -> {
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    val element = (source as AnimatedNode).animatable
                    // The packed Long is wrapped back into a PackedOffset as the animation target
                    // and animated with AnimationDefaults.spring.
                    val target = PackedOffset(offset)
                    val spring = AnimationDefaults.spring
                    started = true
                    if (AnimatedValue.animateTo(element, target, spring, this) === suspended) done = suspended
                }

                return done
            }
        }
    }
}
