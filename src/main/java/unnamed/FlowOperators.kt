@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/** A flow collector whose emit takes its continuation explicitly (as collect). */
interface Effect : FlowCollector<Any?> {
    fun collect(value: Any?, completion: Resumable?): Any?

    override suspend fun emit(value: Any?) {
        suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> collect(value, continuation.asResumable()) }
    }
}

/** The flows the blocks collect. */
typealias FlowSource = Flow<Any?>

typealias SnapshotFlow = Flow<Any?>

/** collect(collector) for a caller that passes its continuation explicitly. */
fun Flow<Any?>.subscribe(collector: FlowCollector<Any?>, completion: Continuation<Any?>): Any? =
    callSuspending(completion) { collect(collector) }

typealias Counter = Ref.IntRef

var Ref.IntRef.value: Int
    get() = element
    set(value) {
        element = value
    }

typealias BooleanBox = Ref.BooleanRef

var Ref.BooleanRef.value: Boolean
    get() = element
    set(value) {
        element = value
    }

typealias ValueBox = Ref.ObjectRef<Any?>

var Ref.ObjectRef<Any?>.value: Any?
    get() = element
    set(value) {
        element = value
    }

object FlowSymbols {
    /** Marks "no value yet", so that null stays an ordinary value. */
    @JvmField
    val NONE = Any()
}

/** The key selector and equivalence test a distinct-until-changed TransformingFlow reads. */
class DistinctFlow(
    @JvmField val keySelector: (Any?) -> Any?,
    @JvmField val areEquivalent: (Any?, Any?) -> Boolean,
)

/** A suspend predicate written as (value, continuation). */
typealias SuspendPredicate = Function2<Any?, Any?, Any?>

/**
 * The resume point of a TransformingFlow.collect that suspended: resuming stores the outcome,
 * flags the label and calls collect again with this continuation.
 */
abstract class CollectContinuation(
    @JvmField val owner: TransformingFlow,
    completion: Resumable?,
) : SuspendBlock(0, completion) {
    @JvmField
    var result: Any? = null

    @JvmField
    var label = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return owner.collect(null, this)
    }
}

class DistinctContinuation(owner: TransformingFlow, completion: Resumable?) : CollectContinuation(owner, completion)

class DropContinuation(owner: TransformingFlow, completion: Resumable?) : CollectContinuation(owner, completion) {
    /** The value held while the predicate suspends. */
    @JvmField
    var pending: Any? = null
}

class CountContinuation(owner: TransformingFlow, completion: Resumable?) : CollectContinuation(owner, completion)

/** Ends a flow's collection early once a take has what it needs; owner tells whose it is. */
class FlowAbortedException(@JvmField val owner: Any?) : CancellationException("Flow was aborted, no more elements needed")

object Launchers {
    /** Emits value downstream and then aborts the collection on behalf of owner. */
    @JvmStatic
    fun abortAfterEmit(downstream: Effect, value: Any?, owner: Any?, completion: Continuation<Any?>): Any? =
        callSuspending(completion) {
            downstream.emit(value)
            throw FlowAbortedException(owner)
        }

    /** Runs animation on state frame by frame; observer sees every frame. */
    @JvmStatic
    fun runAnimation(
        state: AnimState,
        animation: AnimationTarget,
        startTimeNanos: Long,
        observer: FrameObserver,
        completion: Continuation<Any?>,
    ): Any? = callSuspending(completion) { state.animate(animation, startTimeNanos, observer) }
}

/** kotlinx.coroutines' undispatched-context helpers. */
object UndispatchedContext {
    /** The thread-context elements of context: their count, or the single one. */
    @JvmStatic
    fun contextElements(context: CoroutineContext): Any = threadContextElements(context)

    /** Runs block(value) in context without dispatching, as flowOn's collector emits. */
    @JvmStatic
    fun runUndispatched(context: CoroutineContext, value: Any?, countOrElement: Any?, block: ScopedBlock, completion: Resumable?): Any? =
        callSuspending(completion) {
            withContextUndispatched(context, value, countOrElement ?: threadContextElements(context)) { block.callBlock(it) }
        }

    /** Runs the work in context (null: the caller's own); no work returns Unit. */
    @JvmStatic
    fun runWith(work: PendingWork?, context: CoroutineContext?, completion: Continuation<Any?>): Any? =
        callSuspending(completion) {
            if (work == null) kotlin.Unit else withContext(context ?: EmptyCoroutineContext) { work() }
        }
}

/** A shared flow's collection for callers that pass their continuation explicitly. */
object SharedStream {
    /** Collects flow into collector; a shared flow never completes, so this never returns. */
    @JvmStatic
    fun collectAll(flow: Flow<Any?>, collector: FlowCollector<Any?>, completion: Continuation<Any?>): Any? =
        flow.subscribe(collector, completion)
}

object SessionState {
    /** collectLatest(flow, action), where action is written as (value, continuation). */
    @JvmStatic
    fun collectFrom(flow: Flow<Any?>, action: Function2<Any?, Any?, Any?>, completion: Continuation<Any?>): Any? =
        callSuspending(completion) { flow.collectLatest { action.callBlock(it) } }

    /** A copy of the vector, so later changes to either leave the other alone. */
    @JvmStatic
    fun copyOf(vector: AnimVector?): AnimVector? = vector?.copyVector()
}

/**
 * A snapshot state and what to do with it: handler receives the state's values (or, through a
 * CountingReader, the number of each change).
 */
class ObservedState(@JvmField val state: State<Any?>, @JvmField val handler: suspend (Any?) -> kotlin.Unit)

typealias TrackedState = ObservedState

/** Reads the owner's state, so a snapshot flow over it emits each new value. */
class StateReader(@JvmField val owner: ObservedState?, @JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? = owner?.state?.value
}

/**
 * Reads the tracked state and returns the counter's value, counting up, so a snapshot flow over
 * it emits once per change of the state (1 for the first read).
 */
class CountingReader(
    @JvmField val tracked: TrackedState?,
    @JvmField val counter: Counter,
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        tracked?.state?.value
        return counter.value++
    }
}

/**
 * Kind 1 hands each value to an ObservedState's handler; any other kind (2) passes it on to
 * another collector.
 */
class ValueMapper(@JvmField val target: Any?, @JvmField val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            1 -> (target as ObservedState?)?.handler?.invoke(value)
            else -> (target as FlowCollector<Any?>).emit(value)
        }
    }
}

/** Passes values on after the first skip of them, counting the skipped ones in counter (drop). */
class ForwardingCollector(
    @JvmField val counter: Counter,
    @JvmField val downstream: FlowCollector<Any?>,
    @JvmField val skip: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (counter.value >= skip) downstream.emit(value) else counter.value++
    }
}

/** The collectLatest action for a TrackedState: runs its handler with each value. */
class ChangeHandler(@JvmField val tracked: TrackedState?, completion: Resumable?) : SuspendBody(2, completion), BinaryFunction {
    override fun invoke(value: Any?, completion: Any?): Any? = start(value, completion)

    override fun copy(completion: Resumable?): SuspendBody = ChangeHandler(tracked, completion)

    override suspend fun body(argument: Any?): Any? = tracked?.handler?.invoke(argument)
}

/**
 * Whether an interaction source is pressed, hovered or focused; onChange runs when any of these
 * changes.
 */
class EventSource(@JvmField val holder: InteractionSource, @JvmField val onChange: Runnable?) {
    @JvmField
    var isPressed = false

    @JvmField
    var isHovered = false

    @JvmField
    var isFocused = false
}

/** The interactions of the source, as a flow. */
val InteractionSource.flow: Flow<Interaction>
    get() = interactions

/**
 * Counts the presses, hovers and focuses an interaction source has started and not ended, and
 * updates the EventSource's flags from the counts.
 */
class CountingCollector(
    @JvmField val presses: Counter,
    @JvmField val hovers: Counter,
    @JvmField val focuses: Counter,
    @JvmField val source: EventSource,
    @JvmField val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (value) {
            is PressInteraction.Press -> presses.value++
            is PressInteraction.Release, is PressInteraction.Cancel -> presses.value--
            is HoverInteraction.Enter -> hovers.value++
            is HoverInteraction.Exit -> hovers.value--
            is FocusInteraction.Focus -> focuses.value++
            is FocusInteraction.Unfocus -> focuses.value--
        }
        val pressed = presses.value > 0
        val hovered = hovers.value > 0
        val focused = focuses.value > 0
        if (pressed != source.isPressed || hovered != source.isHovered || focused != source.isFocused) {
            source.isPressed = pressed
            source.isHovered = hovered
            source.isFocused = focused
            source.onChange?.run()
        }
    }
}
