/*
 * Flow collector stage that passes each value to a downstream collector, with kind choosing the
 * rule. Kind 0 forwards a value only when its key differs from the last forwarded key. Kind 1
 * drops values while a suspending predicate holds and then forwards everything, and kind 2 counts
 * values and emits through Launchers.abortAfterEmit. Any other kind emits undispatched in a
 * captured context. arg1, arg2 and arg3 hold each kind's collaborators and are cast back in
 * collect. For kinds 0 to 2, collect reuses the incoming continuation when its label carries the
 * Int.MIN_VALUE flag and otherwise wraps it in a new one; the label then records which suspending
 * call is pending.
 */
package unnamed

import java.io.Serializable

// Collector that passes each value downstream; [kind] selects how.
class TransformingFlow : Effect {
    @JvmField
    val kind: Byte

    /**
     * Per kind: the DistinctFlow for kind 0, a BooleanBox for kind 1, a Counter for kind 2, and
     * the ActivityLambda context for kind 3.
     */
    @JvmField
    val arg2: Any?

    @JvmField
    val arg1: Any?

    @JvmField
    val arg3: Any?

    // distinct-until-changed filter
    constructor(distinct: DistinctFlow, previous: ValueBox, downstream: Effect) {
        kind = 0
        arg2 = distinct
        arg3 = previous
        arg1 = downstream
    }

    // emits through a block run in the given context
    constructor(timeout: Effect, context: ActivityLambda) {
        kind = 3
        arg2 = context
        arg3 = UndispatchedContext.contextElements(context)
        arg1 = ScopedBlock(timeout, null, 21)
    }

    /**
     * Used for kinds 1 and 2: kind 1 expects a BooleanBox state and a SuspendPredicate extra, and
     * kind 2 a Counter state with an extra that is passed to abortAfterEmit.
     */
    constructor(state: Serializable, downstream: Effect, extra: Any?, variant: Byte) {
        this.kind = variant
        this.arg2 = state
        this.arg1 = downstream
        this.arg3 = extra
    }

    override fun collect(value: Any?, completion: Resumable?): Any? {
        val done = UnitValue.instance
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                val previous = arg3 as ValueBox
                val distinct = arg2 as DistinctFlow
                val continuation: DistinctContinuation =
                    if (completion is DistinctContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                        completion.label -= Int.MIN_VALUE
                        completion
                    } else {
                        DistinctContinuation(this, completion)
                    }
                val outcome = continuation.result
                val label = continuation.label
                if (label != 0) {
                    if (label != 1) {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    Results.throwOnFailure(outcome)
                } else {
                    Results.throwOnFailure(outcome)
                    val key = distinct.keySelector.invoke(value)
                    val last = previous.value

                    // FlowSymbols.NONE means nothing has been forwarded yet, so the first value
                    // always passes. Example: keys 1, 1, 2 forward the first and third values. The
                    // key is stored before forwarding.
                    if (last === FlowSymbols.NONE || !distinct.areEquivalent.invoke(last, key)) {
                        previous.value = key
                        val downstream = arg1 as Effect
                        // Label 1 makes a resumption just rethrow failures and return Unit.
                        continuation.label = 1
                        if (downstream.collect(value, continuation) === suspended) return suspended
                    }
                }
                return done
            }

            1 -> {
                val downstream = arg1 as Effect
                val flag = arg2 as BooleanBox
                val continuation: DropContinuation =
                    if (completion is DropContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                        completion.label -= Int.MIN_VALUE
                        completion
                    } else {
                        DropContinuation(this, completion)
                    }
                var outcome = continuation.result
                val label = continuation.label
                var item = value
                if (label != 0) {
                    if (label == 1) {
                        Results.throwOnFailure(outcome)
                        return done
                    }
                    if (label != 2) {
                        if (label != 3) {
                            Errors.fail("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        Results.throwOnFailure(outcome)
                        return done
                    }
                    item = continuation.pending
                    Results.throwOnFailure(outcome)
                } else {
                    Results.throwOnFailure(outcome)
                    // After the predicate has failed once, values skip it and go straight
                    // downstream under label 1.
                    if (flag.value) {
                        continuation.pending = null
                        continuation.label = 1
                        if (downstream.collect(item, continuation) === suspended) return suspended
                        return done
                    }
                    val predicate = arg3 as SuspendPredicate
                    // The item is saved in the continuation, so the label-2 resumption can restore
                    // it when the predicate's answer arrives.
                    continuation.pending = item
                    continuation.label = 2
                    outcome = predicate.invoke(item, continuation)
                    if (outcome === suspended) return suspended
                }

                // once the predicate fails, every later value is passed on
                if (!(outcome as Boolean)) {
                    // The flag is set before forwarding, so every later value takes the direct
                    // path above.
                    flag.value = true
                    continuation.pending = null
                    continuation.label = 3
                    if (downstream.collect(item, continuation) === suspended) return suspended
                }
                return done
            }

            2 -> {
                val continuation: CountContinuation =
                    if (completion is CountContinuation && (completion.label and Int.MIN_VALUE) != 0) {
                        completion.label -= Int.MIN_VALUE
                        completion
                    } else {
                        CountContinuation(this, completion)
                    }
                val outcome = continuation.result
                val label = continuation.label
                if (label == 0) {
                    Results.throwOnFailure(outcome)
                    val counter = arg2 as Counter
                    // Each value increments the shared counter; starting from 0, the first value
                    // gives a count of 1.
                    val count = ++counter.value
                    val downstream = arg1 as Effect

                    if (count >= 1) {
                        continuation.label = 2
                        // This branch returns the suspended marker whatever abortAfterEmit does,
                        // so a caller never sees Unit from it.
                        Launchers.abortAfterEmit(downstream, value, arg3, continuation)
                        return suspended
                    }
                    continuation.label = 1
                    if (downstream.collect(value, continuation) === suspended) return suspended
                } else {
                    if (label != 1 && label != 2) {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // Both labels resume the same way: rethrow a failure, else return Unit.
                    Results.throwOnFailure(outcome)
                }
                return done
            }

            else -> {
                // The last branch runs the ScopedBlock undispatched in the stored context with the
                // value and the saved context elements; any result other than the suspended marker
                // becomes Unit.
                val outcome = UndispatchedContext.runUndispatched(arg2 as ActivityLambda, value, arg3, arg1 as ScopedBlock, completion)
                return if (outcome === suspended) outcome else done
            }
        }
    }
}
