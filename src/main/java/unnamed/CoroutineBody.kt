/*
 * A suspending block that runs one of nine jobs, chosen by the byte kind, against the object held
 * in target. invoke makes a fresh copy through create and starts it with Unit. invokeSuspend sets
 * started before it hands itself as the continuation to the job's suspending call, and returns the
 * suspended marker when that call suspends. On resumption the started branch only rethrows a
 * failed result and then returns Unit, except job 4, which returns the result itself. Job 5 alone
 * loops: it waits for a frame on each pass until its scope, kept in target, stops being active.
 */
package unnamed

// Suspending block; [kind] selects which job it runs.
class CoroutineBody : SuspendBlock, BinaryFunction {
    /**
     * False on a new instance; each job sets it just before its first suspending call, so the next
     * invokeSuspend takes the resume branch.
     */
    @JvmField
    var started = false

    /**
     * Values 0 to 7 pick their own jobs; any other value runs the last branch, and create rebuilds
     * that case with kind 8.
     */
    @JvmField
    val kind: Byte

    /**
     * Holds the object each job casts and works on; job 5 overwrites it with the scope.
     */
    @JvmField
    var target: Any?

    constructor(target: Any?, completion: Resumable?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * This constructor always builds job 5. target stays null until create or the frame
     * loop stores the scope in it.
     */
    constructor(arity: Int, completion: Resumable?) : super(arity, completion) {
        this.kind = 5
        this.target = null
    }

    /**
     * The scope reaches create as value, but only job 5 uses it; the other jobs copy this
     * instance's target.
     */
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val scopeValue = scope as DebounceState?
        return (create(completion as Resumable?, scopeValue) as CoroutineBody).invokeSuspend(UnitValue.instance)
    }

    override fun create(completion: Resumable?, value: Any?): Resumable {
        // Each case casts target to the type its job expects. A mismatched object throws
        // ClassCastException here, before any work starts.
        return when (kind.toInt()) {
            0 -> CoroutineBody(target as ObservedState?, completion, 0)
            1 -> CoroutineBody(target as EventSource?, completion, 1)
            2 -> CoroutineBody(target as PendingWork?, completion, 2)
            3 -> CoroutineBody(target as SuspendAction?, completion, 3)
            4 -> CoroutineBody(target as ChannelOwner?, completion, 4)
            // Job 5 ignores this instance's target and takes the passed value, the
            // scope, instead.
            5 -> {
                val body = CoroutineBody(2, completion)
                body.target = value
                body
            }
            6 -> CoroutineBody(target as TrackedState?, completion, 6)
            7 -> CoroutineBody(target as AnimatedNode?, completion, 7)
            else -> CoroutineBody(target as UnaryFunction?, completion, 8)
        }
    }

    /**
     * done starts as Unit and is replaced by the suspended marker only when the job's call
     * suspends.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var done: Any? = UnitValue.instance
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                val owner = target as ObservedState?
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)
                    // Job 0: builds a snapshot flow that reads from owner, then subscribes a
                    // ForwardingCollector that shares a fresh Counter and the two chained
                    // ValueMappers.
                    val graphicsLayer: FlowSource = ViewTreeLifecycle.snapshots(StateReader(owner, 6))
                    val mapper = ValueMapper(owner, 1)
                    started = true
                    val mapped = ValueMapper(mapper, 2)

                    val counter = Counter()
                    // If subscribe returns without suspending, the job ends with Unit.
                    val out = graphicsLayer.subscribe(ForwardingCollector(counter, mapped, 0), this)
                    if (out === suspended) done = suspended
                }

                return done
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
                    val counter = Counter()
                    val index = Counter()
                    val total = Counter()

                    // This cast has no nullable type, so a null target fails here, before any
                    // collection starts.
                    val source = target as EventSource
                    val annotatedString = source.holder.flow
                    // The three fresh counters are shared only with this collector, so each run of
                    // job 1 starts its counts from their initial values.
                    val flow = CountingCollector(counter, index, total, source, 1)
                    started = true

                    // never returns normally, so the block stays suspended
                    SharedStream.collectAll(annotatedString, flow, this)
                    done = suspended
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
                    val work = target as PendingWork?

                    started = true
                    // Job 2 hands the pending work to UndispatchedContext.runWith with a null
                    // second argument and this block as continuation.
                    if (UndispatchedContext.runWith(work, null, this) === suspended) done = suspended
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
                    val action = target as SuspendAction
                    started = true
                    // Job 3 runs the action with this block as its continuation; only a suspended
                    // return changes done.
                    if (action.run(this) === suspended) done = suspended
                }

                return done
            }

            4 -> {
                // Unlike the other jobs, job 4 returns the call's own result or, on resumption,
                // the resumed value, not Unit.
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
                    val channel = (target as ChannelOwner).channel

                    started = true
                    // The channel is read from target once and wrapped in a ScopedBlock that
                    // scoped runs with this block as continuation.
                    outcome = scoped(ScopedBlock(channel, null, 13), this)
                }

                return outcome
            }

            5 -> {
                val debounceState2: DebounceState
                if (started) {
                    if (!started) {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resumption the scope is read back from target, where the loop
                    // stored it before suspending.
                    debounceState2 = target as DebounceState
                    Results.throwOnFailure(result)
                } else {
                    Results.throwOnFailure(result)
                    // On the first pass the scope comes straight from target, as stored by create.
                    debounceState2 = target as DebounceState
                }

                // waits for a frame on every pass while the scope stays active
                while (FlowUtils.isActive(debounceState2.scopeContext())) {
                    val pendingOut = FrameCallback(9)
                    // The scope is written back to target on every pass, and started is set, so
                    // that a resumption after a frame wait can find the scope and skip the start
                    // branch.
                    this.target = debounceState2
                    this.started = true
                    val frameContext = this.savedContext
                    // When withFrame completes without suspending, the loop checks isActive again
                    // at once; when it suspends, the marker is returned and the next invokeSuspend
                    // re-enters the loop from the top.
                    if (FrameClocks.of(frameContext).withFrame(pendingOut, this) === suspended) {
                        done = suspended
                        break
                    }
                }
                // done is still Unit only when the scope stopped being active.
                return done
            }

            6 -> {
                val tracked = target as TrackedState?
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    // Job 6: the counter starts at 1 and is shared with the CountingReader that
                    // feeds the snapshot flow.
                    val b = Counter()
                    b.value = 1

                    val snapshots: SnapshotFlow = ViewTreeLifecycle.snapshots(CountingReader(tracked, b, 20))
                    val handler = ChangeHandler(tracked, null)
                    started = true
                    // Each snapshot value is passed to a ChangeHandler bound to the same tracked
                    // state.
                    if (SessionState.collectFrom(snapshots, handler, this) === suspended) done = suspended
                }

                return done
            }

            7 -> {
                if (started) {
                    if (started) {
                        Results.throwOnFailure(result)
                    } else {
                        Errors.fail("call to 'resume' before 'invoke' with coroutine")
                        done = null
                    }
                } else {
                    Results.throwOnFailure(result)

                    // Job 7: builds a SnapAction that moves the node's animatable to
                    // PackedOffset.Unspecified, and runs it inside a LockedBlock over the
                    // animatable's lock.
                    val element = (target as AnimatedNode).animatable
                    val unspecifiedOffset = PackedOffset.Unspecified
                    started = true
                    val lock = element.lock
                    val action = SnapAction(element, unspecifiedOffset, null)
                    val out = scoped(LockedBlock(lock, action, null, 1), this)
                    if (out === suspended) done = suspended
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
                    // Last branch: target must be a UnaryFunction; its return value is used only
                    // to detect suspension.
                    val block = target as UnaryFunction

                    started = true

                    if (block.invoke(this) === suspended) done = suspended
                }

                return done
            }
        }
    }
}
