package unnamed

import android.view.ViewConfiguration
import android.view.textclassifier.TextClassifier
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

// The suspend lambdas and flows that CoroutineStep.kt and PressHandler.kt construct. The kind
// arguments select the body, as in CoroutineStep; each class accepts only the kinds its callers use.

/** A SuspendBody of one argument, invoked as (argument, continuation). */
abstract class UnaryStep(arity: Int, completion: Resumable?) : SuspendBody(arity, completion), BinaryFunction {
    override fun invoke(p1: Any?, p2: Any?): Any? = start(p1, p2)
}

/**
 * Kind 0: the loop of a drag. Invoked with the function that applies a delta, it passes each
 * DragDeltaEvent to it and receives the next event from the node's channel, until a stop or cancel
 * event (kept in eventRef). Kind 3: one SharingCommand of the sharing coroutine: START collects
 * source into target, STOP does nothing, STOP_AND_RESET_REPLAY_CACHE sets target to initialValue.
 */
class DragOrSharingStep : UnaryStep {
    private val kind: Int
    private val eventRef: Ref.ObjectRef<Any?>?
    private val node: DraggableNode?
    private val source: Flow<Any?>?
    private val target: MutableStateFlow<Any?>?
    private val initialValue: Float?

    constructor(eventRef: Ref.ObjectRef<Any?>?, node: DraggableNode?, completion: Resumable?) : super(2, completion) {
        this.kind = 0
        this.eventRef = eventRef
        this.node = node
        this.source = null
        this.target = null
        this.initialValue = null
    }

    constructor(source: Flow<Any?>?, target: MutableStateFlow<Any?>?, initialValue: Float?, completion: Resumable?, kind: Int) :
        super(2, completion) {
        require(kind == 3) { "DragOrSharingStep: unknown kind $kind" }
        this.kind = kind
        this.eventRef = null
        this.node = null
        this.source = source
        this.target = target
        this.initialValue = initialValue
    }

    override fun copy(completion: Resumable?): SuspendBody =
        if (kind == 0) DragOrSharingStep(eventRef, node, completion) else DragOrSharingStep(source, target, initialValue, completion, kind)

    @Suppress("UNCHECKED_CAST")
    override suspend fun body(argument: Any?): Any? {
        if (kind == 0) {
            val applyDelta = argument as Function1<Any?, Any?>
            val ref = eventRef!!
            var event = ref.element
            while (event !is DragStopped && event !is DragCancelled) {
                if (event is DragDeltaEvent) applyDelta(event)
                val channel = node!!.channel ?: break
                event = channel.receive()
                ref.element = event
            }
        } else {
            when (argument) {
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
class DragBodyStep(
    private val dragBlock: Function2<Any?, Any?, Any?>?,
    @JvmField val state: DraggableState?,
    completion: Resumable?,
    private val kind: Int,
) : UnaryStep(2, completion) {
    init {
        require(kind == 9) { "DragBodyStep: unknown kind $kind" }
    }

    override fun copy(completion: Resumable?): SuspendBody = DragBodyStep(dragBlock, state, completion, kind)

    override suspend fun body(argument: Any?): Any? {
        val scope = argument as DragScope
        val applyDelta: Function1<Any?, Any?> = { event -> scope.applyDragEvent(event) }
        return dragBlock!!.callBlock(applyDelta)
    }
}

/** Kind 2: creates the holder's text classifier, keeps it in the holder and returns it. */
class CreateClassifierStep(private val holder: TextClassifierHolder?, completion: Resumable?, private val kind: Int) : UnaryStep(2, completion) {
    init {
        require(kind == 2) { "CreateClassifierStep: unknown kind $kind" }
    }

    override fun copy(completion: Resumable?): SuspendBody = CreateClassifierStep(holder, completion, kind)

    override suspend fun body(argument: Any?): Any? = holder!!.createAndKeep()
}

/**
 * Kind 14: runs block with the classifier and returns its result (null when there is no
 * classifier). Kind 15: runs block with the scope it is invoked with.
 */
class RunBlockStep : UnaryStep {
    private val kind: Int
    private val classifier: TextClassifier?
    private val block: Function2<Any?, Any?, Any?>?

    constructor(classifier: TextClassifier?, block: Function2<Any?, Any?, Any?>?, completion: Resumable?, kind: Int) :
        super(2, completion) {
        require(kind == 14) { "RunBlockStep: unknown kind $kind" }
        this.kind = kind
        this.classifier = classifier
        this.block = block
    }

    constructor(block: Function2<Any?, Any?, Any?>?, completion: Resumable?, kind: Int) : super(2, completion) {
        require(kind == 15) { "RunBlockStep: unknown kind $kind" }
        this.kind = kind
        this.classifier = null
        this.block = block
    }

    override fun copy(completion: Resumable?): SuspendBody =
        if (kind == 14) RunBlockStep(classifier, block, completion, kind) else RunBlockStep(block, completion, kind)

    override suspend fun body(argument: Any?): Any? =
        if (kind == 14) {
            if (classifier == null) null else block!!.callBlock(classifier)
        } else {
            block!!.callBlock(argument)
        }
}

/**
 * The sharing command for one subscription count, invoked as (collector, count). For WhileSubscribed:
 * START while there are subscribers; otherwise, after the stop timeout, STOP and after the replay
 * expiration STOP_AND_RESET_REPLAY_CACHE. Any other mode emits what its own command flow gives for
 * the count.
 */
class SharingCommandStep(private val mode: SharingStarted?, completion: Resumable?) :
    SuspendBody(3, completion), Function3<Any?, Any?, Any?, Any?> {
    private var collector: FlowCollector<Any?>? = null

    override fun copy(completion: Resumable?): SuspendBody = SharingCommandStep(mode, completion).also { it.collector = collector }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        SharingCommandStep(mode, null).also { it.collector = p1 as FlowCollector<Any?> }.start(p2, p3)

    override suspend fun body(argument: Any?): Any? {
        val out = collector!!
        val count = argument as Int
        val timeouts = whileSubscribedTimeouts(mode)
        if (timeouts == null) {
            // CoroutineStep runs this body under transformLatest, one count at a time (a new count
            // cancels it), so the mode's command flow is run over that count.
            mode!!.command(MutableStateFlow(count)).collect(out)
        } else if (count > 0) {
            out.emit(SharingCommand.START)
        } else {
            delay(timeouts.first)
            val replayExpiration = timeouts.second
            if (replayExpiration > 0) {
                out.emit(SharingCommand.STOP)
                delay(replayExpiration)
            }
            out.emit(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        }
        return Unit
    }
}

private const val WHILE_SUBSCRIBED_CLASS = "kotlinx.coroutines.flow.StartedWhileSubscribed"

/**
 * WhileSubscribed's (stopTimeout, replayExpiration) in milliseconds, or null for any other mode.
 * CoroutineStep rebuilds WhileSubscribed's command from this per-count body, so it needs the
 * timeouts, which kotlinx keeps in private fields of its internal StartedWhileSubscribed with no
 * getter: they are read by reflection, from that class only. Should the fields be missing (another
 * kotlinx), the mode counts as any other and runs its own command. No mode means the defaults.
 */
private fun whileSubscribedTimeouts(mode: SharingStarted?): Pair<Long, Long>? {
    if (mode == null) return 0L to Long.MAX_VALUE
    if (mode.javaClass.name != WHILE_SUBSCRIBED_CLASS) return null
    return try {
        fun field(name: String) = mode.javaClass.getDeclaredField(name).apply { isAccessible = true }.getLong(mode)
        field("stopTimeout") to field("replayExpiration")
    } catch (e: Exception) {
        null
    }
}

/** Arity 2: tests a subscription count for subscribers (count > 0). */
class HasSubscribersStep(arity: Int, completion: Resumable?) : UnaryStep(arity, completion) {
    override fun copy(completion: Resumable?): SuspendBody = HasSubscribersStep(arity, completion)

    override suspend fun body(argument: Any?): Any? = (argument as Int) > 0
}

/** Kind 1: true for every command other than START (the dropWhile test). */
class NotStartStep(arity: Int, completion: Resumable?, private val kind: Int) : UnaryStep(arity, completion) {
    init {
        require(kind == 1) { "NotStartStep: unknown kind $kind" }
    }

    override fun copy(completion: Resumable?): SuspendBody = NotStartStep(arity, completion, kind)

    override suspend fun body(argument: Any?): Any? = argument != SharingCommand.START
}

/**
 * The press handling of a clickable element, invoked with the scope of coroutineScope. A Press at
 * the packed offset is emitted to source (after the tap timeout if the node delays presses); when the
 * pointer goes up it is ended by a Release, or by a Cancel if the press was cancelled. A release
 * before the delayed Press was shown emits Press and Release together.
 */
class PressStep(
    private val pressScope: PressGestureScope?,
    private val target: PressState?,
    private val packedOffset: Long,
    private val source: MutableInteractionSource?,
    completion: Resumable?,
) : UnaryStep(2, completion) {
    override fun copy(completion: Resumable?): SuspendBody = PressStep(pressScope, target, packedOffset, source, completion)

    override suspend fun body(argument: Any?): Any? {
        val scope = argument as CoroutineScope
        val interactions = source!!
        val node = target ?: PressState(false)
        val offset = PackedOffset(packedOffset)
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
class TransformLatestFlow(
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
class DropWhileFlow(flow: Flow<Any?>, predicate: Function2<Any?, Any?, Any?>, kind: Int) : Flow<Any?> {
    init {
        require(kind == 9) { "DropWhileFlow: unknown kind $kind" }
    }

    private val dropped: Flow<Any?> = flow.dropWhile { predicate.callBlock(it) as Boolean }

    override suspend fun collect(collector: FlowCollector<Any?>) = dropped.collect(collector)
}
