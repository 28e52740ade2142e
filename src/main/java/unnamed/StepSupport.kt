package unnamed

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.DragScope
import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.math.abs
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex

// Calls that CoroutineStep.kt and PressHandler.kt make with their continuation passed explicitly.
// Each takes the caller's continuation as its last argument, like the compiled suspend function it
// stands for, and returns the result or COROUTINE_SUSPENDED.

/** Calls a suspend lambda compiled as Function3 (first, second, continuation). */
internal suspend fun Function3<Any?, Any?, Any?, Any?>.suspendInvoke(first: Any?, second: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { invoke(first, second, it) }

fun <E> ReceiveChannel<E>.receive(cont: Continuation<Any?>): Any? = callSuspending(cont) { receive() }

fun Mutex.lock(owner: Any?, cont: Continuation<Any?>): Any? = callSuspending(cont) { lock(owner) }

fun Job.join(cont: Continuation<Any?>): Any? = callSuspending(cont) { join() }

/** drag(priority) { block(dragScope) } */
fun DraggableState.drag(priority: MutatePriority, block: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>): Any? =
    callSuspending(cont) { drag(priority) { block.callBlock(this) } }

/** withTimeoutOrNull(timeout) { block(scope) } */
fun withTimeoutOrNull(timeout: Duration, block: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>): Any? =
    callSuspending(cont) { kotlinx.coroutines.withTimeoutOrNull(timeout) { block.callBlock(this) } }

/** distinctUntilChanged with a key selector and an equivalence test. */
object FlowDistinct {
    /** The default key selector: the value itself. */
    @JvmField
    val defaultKeySelector: Function1<Any?, Any?> = { it }

    /** The default equivalence: equals. */
    @JvmField
    val defaultAreEquivalent: Function2<Any?, Any?, Boolean> = { old, new -> old == new }

    @JvmStatic
    fun distinctUntilChangedBy(flow: Flow<Any?>, areEquivalent: Function2<Any?, Any?, Boolean>, keySelector: Function1<Any?, Any?>): Flow<Any?> =
        flow.distinctUntilChanged { old, new -> areEquivalent(keySelector(old), keySelector(new)) }
}

/** first(predicate) */
fun Flow<Any?>.first(predicate: Function2<Any?, Any?, Any?>, cont: Continuation<Any?>): Any? =
    callSuspending(cont) { first { predicate.callBlock(it) as Boolean } }

// Own classes where no public class fits.

/** A drag event. */
abstract class DragEvent

/** Drag started. */
class DragStarted : DragEvent()

/** Drag stopped. */
class DragStopped : DragEvent()

/** Drag cancelled. */
class DragCancelled : DragEvent()

/** A drag by [delta] pixels. */
class DragDeltaEvent(@JvmField val delta: Float) : DragEvent()

/**
 * A draggable element. Drag events arrive on [channel]; the deltas of a drag go to [state].
 * Start, stop and cancel are reported to [interactionSource] as DragInteractions.
 */
open class DraggableNode(@JvmField val state: DraggableState, @JvmField val interactionSource: MutableInteractionSource?) {
    @JvmField var channel: Channel<DragEvent>? = Channel(Channel.UNLIMITED)
    @JvmField var dragInteraction: DragInteraction.Start? = null

    /** Drag start: a pending drag is cancelled, and a new Start is emitted. */
    fun processDragStart(event: DragStarted, cont: Continuation<Any?>): Any? = callSuspending(cont) {
        dragInteraction?.let { interactionSource?.emit(DragInteraction.Cancel(it)) }
        val start = DragInteraction.Start()
        interactionSource?.emit(start)
        dragInteraction = start
    }

    /** Drag stop. */
    fun processDragStop(event: DragStopped, cont: Continuation<Any?>): Any? = callSuspending(cont) {
        dragInteraction?.let { interactionSource?.emit(DragInteraction.Stop(it)) }
        dragInteraction = null
    }

    /** Drag cancel. */
    fun processDragCancel(cont: Continuation<Any?>): Any? = callSuspending(cont) {
        dragInteraction?.let { interactionSource?.emit(DragInteraction.Cancel(it)) }
        dragInteraction = null
    }
}

/** Holds a text [classifier], created lazily under [lock]. */
class TextClassifierHolder(@JvmField val context: Context) {
    @JvmField val lock: Mutex = Mutex()
    @JvmField var classifier: TextClassifier? = null

    /** A new classifier session (API 28+), or the system classifier. Blocking: a binder call. */
    fun createClassifier(): TextClassifier {
        val manager = context.getSystemService(TextClassificationManager::class.java)!!
        return if (Build.VERSION.SDK_INT >= 28) {
            manager.createTextClassificationSession(
                TextClassificationContext.Builder(context.packageName, TextClassifier.WIDGET_TYPE_TEXTVIEW).build(),
            )
        } else {
            manager.textClassifier
        }
    }

    /** Creates the classifier off the calling thread (interruptible, so a timeout stops it) and keeps it. */
    suspend fun createAndKeep(): TextClassifier =
        runInterruptible(Dispatchers.IO) { createClassifier() }.also { classifier = it }
}

/** A session: the [job] that owns it and its [value]. */
class JobSession(@JvmField val job: Job, @JvmField val value: Any?)

/** A wheel-scroll delta in pixels. */
class WheelScrollDelta(@JvmField val delta: Float)

/**
 * Scrolls [state] by the wheel deltas received on [channel]. [density] is the current density;
 * [receivingJob] is the job receiving the deltas, cleared when it ends.
 */
class WheelScroller(@JvmField val state: ScrollableState, @JvmField var density: Density) {
    @JvmField val channel: Channel<WheelScrollDelta> = Channel(Channel.UNLIMITED)
    @JvmField var receivingJob: Job? = null

    /** Applies [event]: small deltas at once, deltas above 6 dp animated. */
    fun dispatchScroll(density: Density, event: WheelScrollDelta?, cont: Continuation<Any?>): Any? = callSuspending(cont) {
        if (event != null) {
            val threshold = with(density) { 6.dp.toPx() }
            if (abs(event.delta) <= threshold) state.scrollBy(event.delta) else state.animateScrollBy(event.delta)
        }
        Unit
    }
}

/**
 * The press state of a clickable element: the press shown now, and whether a press is shown only
 * after the tap timeout (as inside a scrollable container).
 */
class PressState(@JvmField val delayPress: Boolean) {
    @JvmField var pressInteraction: PressInteraction.Press? = null
}

/** Applies a drag delta event through the drag scope. */
internal fun DragScope.applyDragEvent(event: Any?) {
    if (event is DragDeltaEvent) dragBy(event.delta)
}
