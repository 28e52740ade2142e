/*
 * Runs six coroutine bodies: a drag loop over a DraggableNode's channel, sharing a Flow into a
 * MutableStateFlow under a SharingStarted mode, getting or creating a TextClassifier under a lock
 * and then running a block with it, running a block while holding a Mutex, replacing the session
 * held in an AtomicReference, and a WheelScroller receive loop. A caller goes through invoke,
 * which calls p to copy the captured values into a fresh instance and then starts that copy at
 * label 0. Across each suspension, locals are parked in arg0 to arg3 and restored from them when
 * the body resumes at the saved label.
 */
package unnamed

import android.view.textclassifier.TextClassifier
import androidx.compose.foundation.MutatePriority
import androidx.compose.ui.unit.Density
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex

/**
 * Several suspend lambdas sharing one class: [kind] selects the body to run and
 * [resumeLabel] the point at which that body resumes.
 */
class CoroutineStep : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Starts at 0. Each body sets it just before a call that may suspend, and on resume uses it to
     * pick which fields to restore. Any label a body does not know reaches ErrorLogger.fail and
     * returns null.
     */
    @JvmField var resumeLabel: Byte = 0
    /**
     * Fixed at construction and read by both p and invokeSuspend. Kinds 0 to 4 have their own
     * branches, and any other value takes the WheelScroller branch.
     */
    @JvmField val kind: Byte
    /**
     * arg0, arg1 and arg3 change meaning by kind and by label; for example, kind 0 parks eventRef
     * in arg0 and the scope in arg3 while suspended.
     */
    @JvmField var arg0: Any? = null
    @JvmField var arg1: Any? = null
    /**
     * Read-only, so it keeps the captured target or block for the whole life of an instance.
     */
    @JvmField val arg2: Any?
    @JvmField var arg3: Any? = null

    /**
     * Used only for kind 1. initialValue is kept in arg2, and it travels as a Float into the
     * DragOrSharingStep collector.
     */
    constructor(mode: SharingStarted?, source: Flow<Any?>?, target: MutableStateFlow<Any?>?, initialValue: Float?, completion: Continuation<Any?>?) : super(2, completion) {
        this.kind = 1
        this.arg0 = mode
        this.arg1 = source
        // p reads the target back from arg3 when it builds a fresh copy.
        this.arg3 = target
        this.arg2 = initialValue
    }

    /**
     * Builds kind 4. arg3 stays null here until p stores the invoking scope in it.
     */
    constructor(
        sessionFactory: Function1<Any?, Any?>?,
        sessions: AtomicReference<*>?,
        block: Function2<Any?, Any?, Any?>?,
        completion: Continuation<Any?>?,
    ) : super(2, completion) {
        this.kind = 4
        this.arg0 = sessionFactory
        this.arg1 = sessions
        this.arg2 = block
    }

    /**
     * p uses this constructor for kinds 0 and 5. The target goes in arg2, and p then puts the
     * scope in arg3.
     */
    constructor(target: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.arg2 = target
    }

    /**
     * p uses this constructor for kinds 2 and 3. The holder or mutex occupies arg3, so these kinds
     * never store the scope.
     */
    constructor(target: Any?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.arg3 = target
        this.arg2 = block
    }

    /**
     * The instance invoke is called on is only a template. Its captured values are copied by p,
     * and only the copy runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<Any?>?
        return (p(completion, scope) as CoroutineStep).invokeSuspend(Unit)
    }

    /**
     * Returns a new instance bound to completion. Kinds 0, 4 and 5 store value (the scope) in
     * arg3, while kinds 1, 2 and 3 ignore it.
     */
    override fun p(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return when (kind.toInt()) {
            0 -> CoroutineStep(arg2 as DraggableNode?, completion, 0).also { it.arg3 = value }
            1 -> CoroutineStep(arg0 as SharingStarted?, arg1 as Flow<Any?>?, arg3 as MutableStateFlow<Any?>?, arg2 as Float?, completion)
            2 -> CoroutineStep(arg3 as TextClassifierHolder?, arg2 as Function2<Any?, Any?, Any?>?, completion, 2)
            3 -> CoroutineStep(arg3 as Mutex?, arg2 as Function2<Any?, Any?, Any?>?, completion, 3)
            4 -> CoroutineStep(
                arg0 as Function1<Any?, Any?>?,
                arg1 as AtomicReference<*>?,
                arg2 as Function2<Any?, Any?, Any?>?,
                completion,
            ).also { it.arg3 = value }
            else -> CoroutineStep(arg2 as WheelScroller?, completion, 5).also { it.arg3 = value }
        }
    }

    /**
     * In every branch, a resume first passes result through ResultUtils.throwOnFailure, so a
     * failed call rethrows at the point where the body resumes.
     */
    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        when (kind.toInt()) {
            0 -> {
                val node = arg2 as DraggableNode
                lateinit var scope: CoroutineScope
                lateinit var eventRef: Ref.ObjectRef<Any?>
                var received: Any? = null
                // next step: 0 wait for an event, 1 handle the received event,
                // 2 run the drag, 3 finish the drag, 4 cancel the drag
                var step: Int
                // Restores the locals saved before the matching suspension and picks the step to
                // continue with.
                when (resumeLabel.toInt()) {
                    0 -> {
                        ResultUtils.throwOnFailure(result)
                        scope = arg3 as CoroutineScope
                        step = 0
                    }

                    1 -> {
                        // At label 1, eventRef is read from arg1. It was saved in both arg0 and
                        // arg1 before the receive.
                        eventRef = arg1 as Ref.ObjectRef<Any?>
                        scope = arg3 as CoroutineScope
                        ResultUtils.throwOnFailure(result)
                        // This is the value the channel delivered, which step 1 then inspects.
                        received = result
                        step = 1
                    }

                    2 -> {
                        eventRef = arg0 as Ref.ObjectRef<Any?>
                        scope = arg3 as CoroutineScope
                        ResultUtils.throwOnFailure(result)
                        step = 2
                    }

                    3 -> {
                        eventRef = arg0 as Ref.ObjectRef<Any?>
                        scope = arg3 as CoroutineScope
                        step = try {
                            ResultUtils.throwOnFailure(result)
                            3
                        } catch (e: CancellationException) {
                            4
                        }
                    }

                    // Both follow-up calls, processDragStop and processDragCancel, resume here. A
                    // CancellationException from either also goes to step 4.
                    4, 5 -> {
                        scope = arg3 as CoroutineScope
                        step = try {
                            ResultUtils.throwOnFailure(result)
                            0
                        } catch (e: CancellationException) {
                            4
                        }
                    }

                    // Label 6 follows the unguarded processDragCancel of step 4. A failure there
                    // is rethrown out of the coroutine.
                    6 -> {
                        scope = arg3 as CoroutineScope
                        ResultUtils.throwOnFailure(result)
                        step = 0
                    }

                    else -> {
                        ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }

                // Runs until scope.isActive is false at step 0. That is the only normal exit.
                while (true) {
                    when (step) {
                        0 -> {
                            if (!scope.isActive) {
                                return Unit
                            }
                            // eventRef is new on each round and is handed to DragOrSharingStep.
                            // After the drag, step 3 reads its element again instead of reusing
                            // the DragStarted seen in step 1.
                            eventRef = Ref.ObjectRef<Any?>()
                            val channel = node.channel
                            // With no channel, received is null. Step 1 then finds no DragStarted and goes
                            // straight back to step 0.
                            if (channel != null) {
                                arg3 = scope
                                arg0 = eventRef
                                arg1 = eventRef
                                resumeLabel = 1
                                // channel.receive returns COROUTINE_SUSPENDED when no event is
                                // ready. The event then arrives through a resume at label 1.
                                received = channel.receive(this)
                                if (received === suspended) {
                                    return suspended
                                }
                            } else {
                                received = null
                            }
                            step = 1
                        }

                        1 -> {
                            // received must be a DragEvent or null; any other value makes this
                            // cast throw.
                            eventRef.element = received as DragEvent?
                            val event = eventRef.element
                            // Only a DragStarted event starts a drag. Every other event, including null,
                            // goes back to waiting.
                            if (event is DragStarted) {
                                arg3 = scope
                                arg0 = eventRef
                                // arg1 is cleared because a resume at label 2 restores eventRef
                                // from arg0 only.
                                arg1 = null
                                resumeLabel = 2
                                if (node.processDragStart(event, this) === suspended) {
                                    return suspended
                                }
                                step = 2
                            } else {
                                step = 0
                            }
                        }

                        2 -> {
                            // A CancellationException raised while starting or running the drag is
                            // routed to step 4, so node.processDragCancel still runs.
                            step = try {
                                // DragBodyStep wraps this block together with the node's state and
                                // hands it to state.drag.
                                val dragBlock = DragOrSharingStep(eventRef, node, null)
                                arg3 = scope
                                arg0 = eventRef
                                resumeLabel = 3
                                val state = node.state
                                // The drag runs through node.state.drag with UserInput priority. The loop
                                // stays suspended until that call completes.
                                if (state.drag(MutatePriority.UserInput, DragBodyStep(dragBlock, state, null, 9), this) === suspended) {
                                    return suspended
                                }
                                3
                            } catch (e: CancellationException) {
                                4
                            }
                        }

                        3 -> {
                            step = try {
                                val event = eventRef.element
                                // A DragStopped ends with processDragStop and a DragCancelled with
                                // processDragCancel. Any other event skips both, and each case returns to
                                // step 0.
                                if (event is DragStopped) {
                                    arg3 = scope
                                    arg0 = null
                                    resumeLabel = 4
                                    if (node.processDragStop(event, this) === suspended) {
                                        return suspended
                                    }
                                } else if (event is DragCancelled) {
                                    arg3 = scope
                                    arg0 = null
                                    resumeLabel = 5
                                    if (node.processDragCancel(this) === suspended) {
                                        return suspended
                                    }
                                }
                                // Whichever branch ran above, the loop goes back to waiting for
                                // the next event.
                                0
                            } catch (e: CancellationException) {
                                4
                            }
                        }

                        else -> {
                            // Step 4 calls processDragCancel outside any try, so a failure here
                            // propagates out of the loop.
                            arg3 = scope
                            arg0 = null
                            // After this cancel completes, directly or through a resume at label
                            // 6, the loop returns to step 0.
                            resumeLabel = 6
                            if (node.processDragCancel(this) === suspended) {
                                return suspended
                            }
                            step = 0
                        }
                    }
                }
            }

            // Labels: 1 is the direct source.subscribe call for Eagerly, and 2 is the wait on first for
            // Lazily. Labels 3 and 4 are the final calls, after which nothing remains to run.
            1 -> {
                // selector and comparison are used only in the distinctUntilChangedBy path for
                // modes other than Eagerly and Lazily.
                val selector = FlowDistinct.defaultKeySelector
                val comparison = FlowDistinct.defaultAreEquivalent
                val source = arg1 as Flow<Any?>
                val target = arg3 as MutableStateFlow<Any?>
                val label = resumeLabel.toInt()
                if (label != 0) {
                    // Label 1 means the Eagerly subscribe has finished, so nothing is left to do.
                    if (label == 1) {
                        ResultUtils.throwOnFailure(result)
                        return Unit
                    }
                    if (label != 2) {
                        if (label != 3 && label != 4) {
                            ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        ResultUtils.throwOnFailure(result)
                        return Unit
                    }
                    ResultUtils.throwOnFailure(result)
                } else {
                    ResultUtils.throwOnFailure(result)
                    val mode = arg0 as SharingStarted?
                    if (mode === SharingStarted.Eagerly) {
                        resumeLabel = 1
                        if (source.subscribe(target, this) === suspended) {
                            return suspended
                        }
                        return Unit
                    }
                    // Every mode other than Eagerly and Lazily builds a flow from target.subscriptionCount
                    // and collects it with the DragOrSharingStep collector.
                    if (mode !== SharingStarted.Lazily) {
                        val subscriptions = target.subscriptionCount
                        val command = SharingCommandStep(mode, null)
                        // The flow of commands is built over target.subscriptionCount, with a
                        // SharingCommandStep that carries mode.
                        val commands = TransformLatestFlow(command, subscriptions, EmptyCoroutineContext, -2, BufferOverflow.SUSPEND)
                        val filter = NotStartStep(2, null, 1)
                        // NotStartStep is the predicate for DropWhileFlow, which is built over the
                        // command flow.
                        var flow: Flow<Any?> = DropWhileFlow(commands, filter, 9)
                        // distinctUntilChangedBy is applied only when the flow is not already a StateFlow.
                        if (flow !is StateFlow<*>) {
                            flow = FlowDistinct.distinctUntilChangedBy(flow, comparison, selector)
                        }
                        val distinct = if (flow !is StateFlow<*>) FlowDistinct.distinctUntilChangedBy(flow, comparison, selector) else flow
                        // The collector receives source, target and the Float initial value saved
                        // in arg2.
                        val collector = DragOrSharingStep(source, target, arg2 as Float?, null, 3)
                        resumeLabel = 4
                        if (SessionState.collectFrom(distinct, collector, this) === suspended) {
                            return suspended
                        }
                        return Unit
                    }
                    // For Lazily, source.subscribe runs only after first on target.subscriptionCount
                    // completes. It then continues at the label 3 call below.
                    val subscriptions = target.subscriptionCount
                    // HasSubscribersStep is the predicate that first waits on.
                    val condition = HasSubscribersStep(2, null)
                    resumeLabel = 2
                    if (subscriptions.first(condition, this) === suspended) {
                        return suspended
                    }
                }
                // Reached either directly after first or on a resume at label 2.
                resumeLabel = 3
                // Label 3 means a resume after this subscribe only rethrows a failure and returns
                // Unit.
                if (source.subscribe(target, this) !== suspended) {
                    return Unit
                }
                return suspended
            }

            // Takes the holder's lock, reuses or creates the classifier, and releases the lock. The
            // block then runs with the classifier outside the lock.
            2 -> {
                // Label 0 is the first entry, 1 follows the lock, 2 follows classifier creation
                // and 3 follows the block.
                val label = resumeLabel.toInt()
                val unit = DurationUnit.MILLISECONDS
                val mutex: Mutex
                val classifier: TextClassifier?
                if (label == 0 || label == 1) {
                    val holder: TextClassifierHolder
                    if (label != 0) {
                        // At label 1 the lock is already held, and holder and mutex come back from
                        // the fields saved before mutex.lock.
                        holder = arg1 as TextClassifierHolder
                        mutex = arg0 as Mutex
                        ResultUtils.throwOnFailure(result)
                    } else {
                        ResultUtils.throwOnFailure(result)
                        holder = arg3 as TextClassifierHolder
                        // holder.lock guards the check and replacement of holder.classifier, so
                        // only one caller at a time decides whether to create one.
                        mutex = holder.lock
                        arg0 = mutex
                        arg1 = holder
                        resumeLabel = 1
                        if (mutex.lock(null, this) === suspended) {
                            return suspended
                        }
                    }
                    // reuse the held classifier unless it is missing or destroyed
                    classifier = try {
                        val current = holder.classifier
                        if (current != null && !current.isDestroyed) {
                            current
                        } else {
                            // Creation is attempted only when holder.classifier is null or destroyed. The
                            // Duration built from 300 milliseconds goes to withTimeoutOrNull along with
                            // the creation block.
                            val timeout = 300L.toDuration(unit)
                            // CreateClassifierStep gets the holder. Its result becomes classifier,
                            // whether it returns directly or through a resume at label 2.
                            val create = CreateClassifierStep(holder, null, 2)
                            arg0 = mutex
                            // arg1 is cleared because a resume at label 2 needs only the mutex.
                            arg1 = null
                            resumeLabel = 2
                            val created = withTimeoutOrNull(timeout, create, this)
                            if (created === suspended) {
                                return suspended
                            }
                            created as TextClassifier?
                        }
                    } catch (e: Throwable) {
                        // This catch covers both reuse and creation, so a failure releases the
                        // lock before it leaves the coroutine.
                        mutex.unlock(null)
                        throw e
                    }
                } else if (label == 2) {
                    // At label 2, result is the created classifier, which may be null. A failure
                    // still unlocks before it is rethrown.
                    mutex = arg0 as Mutex
                    classifier = try {
                        ResultUtils.throwOnFailure(result)
                        result as TextClassifier?
                    } catch (e: Throwable) {
                        mutex.unlock(null)
                        throw e
                    }
                } else if (label == 3) {
                    ResultUtils.throwOnFailure(result)
                    // Whatever the block's withTimeoutOrNull produced becomes this coroutine's
                    // result.
                    return result
                } else {
                    ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                // The lock is released before the block runs. A slow block therefore never holds
                // up other callers waiting on mutex.lock.
                mutex.unlock(null)
                val timeout = 200L.toDuration(unit)
                // RunBlockStep gets the possibly null classifier and the block saved in arg2.
                val block = RunBlockStep(classifier, arg2 as Function2<Any?, Any?, Any?>?, null, 14)
                // Nothing needs restoring at label 3, so the saved references are dropped.
                arg0 = null
                arg1 = null
                resumeLabel = 3
                // The Duration of 200 milliseconds and the block go to withTimeoutOrNull. On a resume
                // at label 3, result is returned unchanged.
                return withTimeoutOrNull(timeout, block, this)
            }

            // Runs the block through scoped while holding the Mutex lock. The lock is released by
            // unlock(null) on both the normal path and the failure path.
            3 -> {
                // Label 0 takes the lock, 1 resumes after the lock and 2 resumes after scoped.
                val label = resumeLabel.toInt()
                val mutex: Mutex
                if (label == 2) {
                    // At label 2 the block has finished. A failure unlocks and rethrows, and
                    // success falls through to the shared unlock below.
                    mutex = arg0 as Mutex
                    try {
                        ResultUtils.throwOnFailure(result)
                    } catch (e: Throwable) {
                        mutex.unlock(null)
                        throw e
                    }
                } else {
                    val block: Function2<Any?, Any?, Any?>
                    if (label == 1) {
                        // At label 1 the lock is held, and block and mutex come back from arg1 and
                        // arg0.
                        block = arg1 as Function2<Any?, Any?, Any?>
                        mutex = arg0 as Mutex
                        ResultUtils.throwOnFailure(result)
                    } else if (label == 0) {
                        ResultUtils.throwOnFailure(result)
                        mutex = arg3 as Mutex
                        block = arg2 as Function2<Any?, Any?, Any?>
                        // mutex and block are saved so that a resume at label 1 can continue with
                        // them.
                        arg0 = mutex
                        arg1 = block
                        resumeLabel = 1
                        if (mutex.lock(null, this) === suspended) {
                            return suspended
                        }
                    } else {
                        ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    val scoped = try {
                        val body = RunBlockStep(block, null, 15)
                        arg0 = mutex
                        // At label 2 only the mutex is needed, so block is dropped.
                        arg1 = null
                        resumeLabel = 2
                        // The catch around scoped releases the lock if starting the block throws,
                        // so a failure never leaves the mutex held.
                        scoped(body, this)
                    } catch (e: Throwable) {
                        mutex.unlock(null)
                        throw e
                    }
                    if (scoped === suspended) {
                        return suspended
                    }
                }
                // Reached when scoped returns directly or on a resume at label 2. The block's
                // result is discarded and Unit is returned.
                mutex.unlock(null)
                return Unit
            }

            4 -> {
                // sessions holds at most the latest session. Each session removes itself when it
                // finishes, unless a newer one has replaced it.
                val sessions = arg1 as AtomicReference<Any?>
                val label = resumeLabel.toInt()
                val session: JobSession
                val sessionResult: Any?
                if (label == 2) {
                    session = arg3 as JobSession
                    try {
                        ResultUtils.throwOnFailure(result)
                    } catch (e: Throwable) {
                        // The loop repeats only while the failed compareAndSet left this same
                        // session in the slot. It stops once the slot holds a different session.
                        while (!sessions.compareAndSet(session, null) && sessions.get() === session) {
                        }
                        throw e
                    }
                    sessionResult = result
                } else {
                    if (label == 1) {
                        // Label 1 follows the join on the previous session's job.
                        session = arg3 as JobSession
                        ResultUtils.throwOnFailure(result)
                    } else if (label == 0) {
                        ResultUtils.throwOnFailure(result)
                        val scope = arg3 as CoroutineScope
                        // The session gets its job from the scope's context and its value from
                        // sessionFactory(scope).
                        session = JobSession(scope.coroutineContext.job, (arg0 as Function1<Any?, Any?>).invoke(scope))
                        // a previous session is cancelled and joined before this one runs
                        val previous = sessions.getAndSet(session) as JobSession?
                        if (previous != null) {
                            val job = previous.job
                            // The new session replaces the scope in arg3, since the resume at
                            // label 1 needs only the session.
                            arg3 = session
                            resumeLabel = 1
                            // Cancels the job with a null cause and then suspends in join until it
                            // has finished.
                            job.cancel(null)
                            if (job.join(this) === suspended) {
                                return suspended
                            }
                        }
                    } else {
                        ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // The block receives session.value, and its output becomes this coroutine's
                    // result.
                    sessionResult = try {
                        val block = arg2 as Function2<Any?, Any?, Any?>
                        val value = session.value
                        arg3 = session
                        resumeLabel = 2
                        val output = block.invoke(value, this)
                        if (output === suspended) {
                            return suspended
                        }
                        output
                    } catch (e: Throwable) {
                        while (!sessions.compareAndSet(session, null) && sessions.get() === session) {
                        }
                        throw e
                    }
                }
                // clear the slot only while it still holds this session
                while (!sessions.compareAndSet(session, null) && sessions.get() === session) {
                }
                return sessionResult
            }

            else -> {
                // Receives from owner.channel and hands each event to owner.dispatchScroll with
                // owner.density until the scope is no longer active. owner.receivingJob is cleared on
                // every exit, normal or failing.
                val owner = arg2 as WheelScroller
                // Label 0 is the first entry, 1 follows a receive and 2 follows dispatchScroll.
                val label = resumeLabel.toInt()
                lateinit var scope: CoroutineScope
                lateinit var handler: WheelScroller
                lateinit var density: Density
                var received: Any? = null
                var hasEvent: Boolean
                if (label != 0) {
                    if (label != 1) {
                        if (label != 2) {
                            ErrorLogger.fail("call to 'resume' before 'invoke' with coroutine")
                            return null
                        }
                        // After dispatchScroll only the scope is needed, because the next action
                        // is a fresh receive.
                        scope = arg3 as CoroutineScope
                        try {
                            ResultUtils.throwOnFailure(result)
                        } catch (e: Throwable) {
                            owner.receivingJob = null
                            throw e
                        }
                        hasEvent = false
                    } else {
                        // handler and density come back from the values saved before the receive,
                        // so the event is dispatched with the density read before that receive.
                        density = arg1 as Density
                        handler = arg0 as WheelScroller
                        scope = arg3 as CoroutineScope
                        try {
                            ResultUtils.throwOnFailure(result)
                        } catch (e: Throwable) {
                            owner.receivingJob = null
                            throw e
                        }
                        received = result
                        hasEvent = true
                    }
                } else {
                    ResultUtils.throwOnFailure(result)
                    scope = arg3 as CoroutineScope
                    hasEvent = false
                }
                // This catch makes a failure in the loop clear owner.receivingJob before the
                // exception is rethrown.
                try {
                    while (true) {
                        if (hasEvent) {
                            val event = received as WheelScrollDelta?
                            arg3 = scope
                            // The handler and density references are dropped while dispatchScroll
                            // runs, since label 2 does not restore them.
                            arg0 = null
                            arg1 = null
                            resumeLabel = 2
                            if (handler.dispatchScroll(density, event, this) === suspended) {
                                return suspended
                            }
                            hasEvent = false
                        } else {
                            if (!scope.coroutineContext.isActive) {
                                break
                            }
                            // owner.density is read again before every receive, so each event is paired
                            // with the value current at that time.
                            density = owner.density
                            val channel = owner.channel
                            arg3 = scope
                            // owner and density are saved so that a resume at label 1 can restore
                            // handler and density.
                            arg0 = owner
                            arg1 = density
                            resumeLabel = 1
                            received = channel.receive(this)
                            if (received === suspended) {
                                return suspended
                            }
                            handler = owner
                            hasEvent = true
                        }
                    }
                } catch (e: Throwable) {
                    owner.receivingJob = null
                    throw e
                }
                // Reached only through the break, once the scope is no longer active.
                owner.receivingJob = null
                return Unit
            }
        }
    }
}
