package unnamed

import android.view.ViewConfiguration
import android.view.textclassifier.TextClassifier
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.interaction.PressInteraction
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

// The suspend lambdas and flows that CoroutineStep.kt and PeriodicSync.kt construct. The kind
// arguments select the body, as in CoroutineStep; each class accepts only the kinds its callers use.

/**
 * A suspend lambda whose body is a suspend function. The copy made for a call starts [body] with
 * itself as completion, and hands the body's outcome on to the caller's continuation.
 */
abstract class StepLambda(arity: Int, completion: Continuation<Any?>?) : SuspendLambda(arity, completion) {
    private var started = false

    protected abstract suspend fun body(): Any?

    override fun invokeSuspend(result: Any?): Any? {
        bw.throwOnFailure(result)
        if (started) return result
        started = true
        val run: suspend () -> Any? = { body() }
        return run.startCoroutineUninterceptedOrReturn(this)
    }
}

/** A StepLambda of one argument: invoke(argument, continuation). */
abstract class UnaryStep(arity: Int, completion: Continuation<Any?>?) :
    StepLambda(arity, completion), Function2<Any?, Any?, Any?> {
    /** The argument this copy was invoked with. */
    @JvmField var arg: Any? = null

    /** A copy with the same captured values, for [completion]. */
    protected abstract fun copy(completion: Continuation<Any?>?): UnaryStep

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
        copy(completion).also { it.arg = value }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation<Any?>?, p1) as UnaryStep).invokeSuspend(Unit)
}

/**
 * Kind 0: the loop of a drag. Invoked with the function that applies a delta, it passes each
 * DragDeltaEvent to it and receives the next event from the node's channel, until a stop or cancel
 * event (kept in eventRef). Kind 3: one SharingCommand of the sharing coroutine: START collects
 * source into target, STOP does nothing, STOP_AND_RESET_REPLAY_CACHE sets target to initialValue.
 */
class o8 : UnaryStep {
    private val kind: Int
    private val eventRef: wp0?
    private val node: ju0?
    private val source: ku?
    private val target: nz0?
    private val initialValue: Float?

    constructor(eventRef: wp0?, node: ju0?, completion: Continuation<Any?>?) : super(2, completion) {
        this.kind = 0
        this.eventRef = eventRef
        this.node = node
        this.source = null
        this.target = null
        this.initialValue = null
    }

    constructor(source: ku?, target: nz0?, initialValue: Float?, completion: Continuation<Any?>?, kind: Int) :
        super(2, completion) {
        require(kind == 3) { "o8: unknown kind $kind" }
        this.kind = kind
        this.eventRef = null
        this.node = null
        this.source = source
        this.target = target
        this.initialValue = initialValue
    }

    override fun copy(completion: Continuation<Any?>?): UnaryStep =
        if (kind == 0) o8(eventRef, node, completion) else o8(source, target, initialValue, completion, kind)

    @Suppress("UNCHECKED_CAST")
    override suspend fun body(): Any? {
        if (kind == 0) {
            val applyDelta = arg as Function1<Any?, Any?>
            val ref = eventRef!!
            var event = ref.element
            while (event !is mq && event !is jq) {
                if (event is DragDeltaEvent) applyDelta(event)
                val channel = node!!.y ?: break
                event = channel.receive()
                ref.element = event
            }
        } else {
            when (arg) {
                SharingCommand.START -> source!!.collect(target!!)
                SharingCommand.STOP -> {}
                SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> target!!.tryEmit(initialValue)
            }
        }
        return Unit
    }
}

/**
 * Kind 9: the body run inside [state]'s drag. Invoked with the DragScope, it runs [dragBlock] with a
 * function that applies each drag delta through that scope.
 */
class f(
    private val dragBlock: Function2<Any?, Any?, Any?>?,
    @JvmField val state: DraggableState?,
    completion: Continuation<Any?>?,
    private val kind: Int,
) : UnaryStep(2, completion) {
    init {
        require(kind == 9) { "f: unknown kind $kind" }
    }

    override fun copy(completion: Continuation<Any?>?): UnaryStep = f(dragBlock, state, completion, kind)

    override suspend fun body(): Any? {
        val scope = arg as DragScope
        val applyDelta: Function1<Any?, Any?> = { event -> scope.applyDragEvent(event) }
        return dragBlock!!.suspendInvoke(applyDelta)
    }
}

/** Kind 2: creates the holder's text classifier, keeps it in the holder and returns it. */
class k(private val holder: sm0?, completion: Continuation<Any?>?, private val kind: Int) : UnaryStep(2, completion) {
    init {
        require(kind == 2) { "k: unknown kind $kind" }
    }

    override fun copy(completion: Continuation<Any?>?): UnaryStep = k(holder, completion, kind)

    override suspend fun body(): Any? = holder!!.createAndKeep()
}

/**
 * Kind 14: runs block with the classifier and returns its result (null when there is no
 * classifier). Kind 15: runs block with the scope it is invoked with.
 */
class d : UnaryStep {
    private val kind: Int
    private val classifier: TextClassifier?
    private val block: Function2<Any?, Any?, Any?>?

    constructor(classifier: TextClassifier?, block: Function2<Any?, Any?, Any?>?, completion: Continuation<Any?>?, kind: Int) :
        super(2, completion) {
        require(kind == 14) { "d: unknown kind $kind" }
        this.kind = kind
        this.classifier = classifier
        this.block = block
    }

    constructor(block: nu?, completion: Continuation<Any?>?, kind: Int) : super(2, completion) {
        require(kind == 15) { "d: unknown kind $kind" }
        this.kind = kind
        this.classifier = null
        this.block = block
    }

    override fun copy(completion: Continuation<Any?>?): UnaryStep =
        if (kind == 14) d(classifier, block, completion, kind) else d(block, completion, kind)

    override suspend fun body(): Any? =
        if (kind == 14) {
            if (classifier == null) null else block!!.suspendInvoke(classifier)
        } else {
            block!!.suspendInvoke(arg)
        }
}

/**
 * The WhileSubscribed command for one subscription count, invoked as (collector, count): START while
 * there are subscribers; otherwise, after the stop timeout, STOP and after the replay expiration
 * STOP_AND_RESET_REPLAY_CACHE.
 */
class iz0(private val mode: jz0?, completion: Continuation<Any?>?) :
    StepLambda(3, completion), Function3<Any?, Any?, Any?, Any?> {
    private var collector: FlowCollector<Any?>? = null
    private var count = 0

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val step = iz0(mode, p3 as Continuation<Any?>?)
        step.collector = p1 as FlowCollector<Any?>
        step.count = p2 as Int
        return step.invokeSuspend(Unit)
    }

    override suspend fun body(): Any? {
        val out = collector!!
        if (count > 0) {
            out.emit(SharingCommand.START)
        } else {
            delay(mode.timeoutMillis("stopTimeout", 0L))
            val replayExpiration = mode.timeoutMillis("replayExpiration", Long.MAX_VALUE)
            if (replayExpiration > 0) {
                out.emit(SharingCommand.STOP)
                delay(replayExpiration)
            }
            out.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        }
        return Unit
    }
}

/** kotlinx keeps WhileSubscribed's timeouts private; other modes get WhileSubscribed's defaults. */
private fun SharingStarted?.timeoutMillis(name: String, default: Long): Long {
    val field = this?.javaClass?.declaredFields?.firstOrNull { it.name == name && it.type == java.lang.Long.TYPE }
        ?: return default
    field.isAccessible = true
    return field.getLong(this)
}

/** Arity 2: tests a subscription count for subscribers (count > 0). */
class cv(arity: Int, completion: Continuation<Any?>?) : UnaryStep(arity, completion) {
    override fun copy(completion: Continuation<Any?>?): UnaryStep = cv(arity, completion)

    override suspend fun body(): Any? = (arg as Int) > 0
}

/** Kind 1: true for every command other than START (the dropWhile test). */
class jp0(arity: Int, completion: Continuation<Any?>?, private val kind: Int) : UnaryStep(arity, completion) {
    init {
        require(kind == 1) { "jp0: unknown kind $kind" }
    }

    override fun copy(completion: Continuation<Any?>?): UnaryStep = jp0(arity, completion, kind)

    override suspend fun body(): Any? = arg != SharingCommand.START
}

/**
 * The press handling of a clickable element, invoked with the scope of coroutineScope. A Press at
 * the packed offset is emitted to source (after the tap timeout if the node delays presses); when the
 * pointer goes up it is ended by a Release, or by a Cancel if the press was cancelled. A release
 * before the delayed Press was shown emits Press and Release together.
 */
class b51(
    private val pressScope: co0?,
    private val target: a51?,
    private val packedOffset: Long,
    private val source: ud0?,
    completion: Continuation<Any?>?,
) : UnaryStep(2, completion) {
    override fun copy(completion: Continuation<Any?>?): UnaryStep = b51(pressScope, target, packedOffset, source, completion)

    override suspend fun body(): Any? {
        val scope = arg as CoroutineScope
        val interactions = source!!
        val node = target ?: a51(false)
        val offset = unpackOffset(packedOffset)
        val delayJob = scope.launch {
            if (node.delayPress) delay(ViewConfiguration.getTapTimeout().toLong())
            val press = PressInteraction.Press(offset)
            interactions.emit(press)
            node.pressInteraction = press
        }
        val success = pressScope!!.tryAwaitRelease()
        if (delayJob.isActive) {
            delayJob.cancelAndJoin()
            if (success) {
                val press = PressInteraction.Press(offset)
                interactions.emit(press)
                interactions.emit(PressInteraction.Release(press))
            }
        } else {
            node.pressInteraction?.let { press ->
                interactions.emit(if (success) PressInteraction.Release(press) else PressInteraction.Cancel(press))
            }
        }
        node.pressInteraction = null
        return Unit
    }
}

/**
 * transformLatest: for each value of [flow], [transform] runs as (collector, value), cancelled when a
 * newer value arrives; buffered with [capacity] and [onBufferOverflow], and run in [context].
 */
@OptIn(ExperimentalCoroutinesApi::class)
class qf(
    transform: Function3<Any?, Any?, Any?, Any?>,
    flow: Flow<Any?>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow,
) : Flow<Any?> {
    private val transformed: Flow<Any?> = flow
        .transformLatest<Any?, Any?> { value -> transform.suspendInvoke(this, value) }
        .buffer(capacity, onBufferOverflow)
        .let { if (context == EmptyCoroutineContext) it else it.flowOn(context) }

    override suspend fun collect(collector: FlowCollector<Any?>) = transformed.collect(collector)
}

/** Kind 9: dropWhile: values are dropped while [predicate] holds; from the first failure on all pass. */
class z2(flow: Flow<Any?>, predicate: Function2<Any?, Any?, Any?>, kind: Int) : Flow<Any?> {
    init {
        require(kind == 9) { "z2: unknown kind $kind" }
    }

    private val dropped: Flow<Any?> = flow.dropWhile { predicate.suspendInvoke(it) as Boolean }

    override suspend fun collect(collector: FlowCollector<Any?>) = dropped.collect(collector)
}
