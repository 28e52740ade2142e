@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.database.ContentObserver
import android.os.Handler
import androidx.collection.ScatterMap
import androidx.collection.ScatterSet
import kotlinx.coroutines.channels.ChannelIterator
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import java.util.concurrent.atomic.AtomicReference

// Scatter tables (androidx.collection)

/**
 * The arrays of a scatter map or set: a control byte per slot in groups of eight, and the slots'
 * keys and values (a set has no values).
 */
class ScatterStorage(
    @JvmField val controlGroups: LongArray,
    @JvmField val keys: Array<Any?>,
    @JvmField val values: Array<Any?>,
)

/** A scatter map, seen through its storage (keys, values or entries). */
class MapHolder(@JvmField val map: ScatterMap<*, *>) {
    val storage: ScatterStorage
        get() = ScatterStorage(map.metadata, map.keys, map.values)
}

typealias ListHolder = MapHolder

/** A scatter set, seen through its storage. */
class SetHolder(@JvmField val set: ScatterSet<*>) {
    val storage: ScatterStorage
        get() = ScatterStorage(set.metadata, set.elements, emptyArray())
}

/** A key and value found in a scatter map. */
class MapEntry(override val key: Any?, override val value: Any?, @JvmField val kind: Int) : Map.Entry<Any?, Any?>

// Animator duration scale

/** Signals callback whenever the observed setting changes. */
class SettingsObserver(handler: Handler?, private val callback: ObserverCallback) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        callback.send(kotlin.Unit)
    }
}

/** Iterates over the signals sent to callback's channel. */
fun SignalIterator(callback: ObserverCallback): ChannelIterator<Any?> = callback.channel.iterator()

/** Where the observed scale values go. */
typealias ScaleSink = SendChannel<Float>

// App-wide event streams

/** Receives the events a DispatchRunner collects, with the tag of their stream. */
interface TaskOwner {
    suspend fun dispatch(tag: Int, event: Any?)
}

/** Hands each event to owner with tag. */
class DispatchTask(@JvmField val owner: TaskOwner, @JvmField val tag: Byte) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        owner.dispatch(tag.toInt(), value)
    }
}

/** A stream of events that any part of the app may emit to. */
class EventStream {
    @JvmField
    val events = MutableSharedFlow<Any?>(extraBufferCapacity = 64)
}

object EventSources {
    @JvmField
    val primary = EventStream()

    @JvmField
    val secondary = EventStream()
}

// Pending requests

/** Holds the request waiting for a decision, if any. */
class PendingRequestHolder {
    private val request = AtomicReference<Any?>(null)

    var pendingRequest: Any?
        get() = request.get()
        set(value) = request.set(value)

    /** Clears the pending request if it is still expected; true if this call cleared it. */
    fun clearIf(expected: Any): Boolean = request.compareAndSet(expected, null)
}

/** Decides whether the pending request is allowed. */
interface ConditionChecker {
    suspend fun check(): Boolean
}

/** The decision on a request. */
sealed class ActionResult(@JvmField val request: Any?)

class AllowAction(request: Any?) : ActionResult(request)

class DenyAction(request: Any?) : ActionResult(request)

/** Acts on a decision. */
interface ActionHandler {
    suspend fun handle(result: ActionResult)
}

/**
 * Denies the pending request if it is still waiting after timeout milliseconds, and clears it.
 */
class PendingRequestTask(
    @JvmField val holder: PendingRequestHolder,
    @JvmField val timeout: Long,
    @JvmField val sink: ActionHandler,
    completion: Resumable?,
    @JvmField val kind: Int,
) : SuspendBody(2, completion), BinaryFunction {
    override fun invoke(scope: Any?, completion: Any?): Any? = start(scope, completion)

    override fun copy(completion: Resumable?): SuspendBody = PendingRequestTask(holder, timeout, sink, completion, kind)

    override suspend fun body(argument: Any?): Any? {
        val request = holder.pendingRequest ?: return kotlin.Unit
        delay(timeout)
        if (holder.clearIf(request)) {
            sink.handle(DenyAction(request))
        }
        return kotlin.Unit
    }
}

/** What owns a release channel: an EventChannelHolder. */
typealias ChannelOwner = EventChannelHolder
