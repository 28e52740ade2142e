package unnamed

import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.ThreadContextElement
import sun.misc.Unsafe
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted

typealias TaskContext = CoroutineContext
typealias TaskScope = CoroutineScope
typealias JobHandle = Job
typealias CancelCause = kotlinx.coroutines.CancellationException
typealias ContImpl = Continuation<Any?>
typealias Cont = ContImpl

@Suppress("UNCHECKED_CAST")
fun CoroutineContext.getElement(key: CoroutineContext.Key<*>): CoroutineContext.Element? =
    get(key as CoroutineContext.Key<CoroutineContext.Element>)

fun CoroutineContext.plusContext(other: CoroutineContext): CoroutineContext = plus(other)

// CoroutineScope.scopeContext() is declared in SuspendBlocks.kt.

fun Job.active(): Boolean = isActive

fun Continuation<*>.contextOf(): CoroutineContext = context

fun Continuation<*>.currentContext(): CoroutineContext = contextOf()

/** Resumes with a raw outcome: a FailureResult resumes with its exception, anything else with the value. */
fun Continuation<Any?>.resumeWithResult(result: Any?) {
    resumeWith(if (result is FailureResult) Result.failure(result.exception) else Result.success(result))
}

/** The raw-outcome form of resumeWith, as decompiled callers write it. */
fun Continuation<Any?>.resumeWith(result: Any?) {
    resumeWithResult(result)
}

/** A new job, the child of parent when one is given. */
@Suppress("FunctionName")
fun ScopeJob(parent: JobHandle?): CompletableJob = Job(parent)

/** A coroutine scope over a fixed context. */
class ContextScope(context: TaskContext) : CoroutineScope {
    override val coroutineContext: CoroutineContext = context

    override fun toString(): String = "CoroutineScope(coroutineContext=$coroutineContext)"
}

/** A named marker value, compared by identity. */
class SymbolMarker(private val symbol: String) {
    override fun toString(): String = "<$symbol>"
}

/** The state of a continuation that has not completed yet. */
class ActiveMarker private constructor() {
    override fun toString(): String = "Active"

    companion object {
        @JvmField
        val INSTANCE: ActiveMarker = ActiveMarker()
    }
}

/** A completed state holding the value, and the token of an idempotent resume if it came from one. */
class CompletedCont(@JvmField val result: Any?, @JvmField val idempotentResume: Any? = null)

object UnsafeAccess {
    @JvmField
    val UNSAFE: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").let { field ->
        field.isAccessible = true
        field.get(null) as Unsafe
    }
}

object Failures {
    @JvmStatic
    fun fail(message: String): Nothing = ErrorLogger.fail(message)

    @JvmStatic
    fun failState(value: Any?, message: String): Nothing = throw IllegalStateException(message + value)

    /** A call declared to never return did return. */
    @JvmStatic
    fun nothingReturned(): Nothing = throw IllegalStateException("A call that never returns has returned")
}

object ResultOps {
    @JvmStatic
    fun exceptionOf(result: Any?): Throwable? = ResultUtils.exceptionOrNull(result)
}

private class ThreadStates(val elements: List<ThreadContextElement<Any?>>, val values: List<Any?>)

object SharedConstants {
    /** Marks a DispatchedCont's reusable slot as taken. */
    @JvmField
    val REUSABLE_CLAIMED: Any = SymbolMarker("REUSABLE_CLAIMED")

    /** The saved thread state of a context without thread-context elements. */
    @JvmField
    val NO_THREAD_ELEMENTS: Any = SymbolMarker("NO_THREAD_ELEMENTS")

    @JvmField
    val RECTANGLE_SHAPE: Shape = RectangleShape

    @JvmField
    val BADGE_CONTENT: ComposableBlock = badgeContent()

    /** 0 for no thread-context elements, the element itself when there is one, else their count. */
    @JvmStatic
    fun threadContextElements(context: CoroutineContext): Any = context.fold(0 as Any) { acc, element ->
        if (element !is ThreadContextElement<*>) acc else (acc as? Int ?: 1).let { if (it == 0) element else it + 1 }
    }

    /** Installs the context's thread-context elements on this thread and returns what they replaced. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
        val counted = countOrElement ?: threadContextElements(context)
        if (counted == 0) {
            return NO_THREAD_ELEMENTS
        }
        if (counted is ThreadContextElement<*>) {
            return (counted as ThreadContextElement<Any?>).updateThreadContext(context)
        }
        val elements = context.fold(ArrayList<ThreadContextElement<Any?>>()) { list, element ->
            if (element is ThreadContextElement<*>) list.add(element as ThreadContextElement<Any?>)
            list
        }
        return ThreadStates(elements, elements.map { it.updateThreadContext(context) })
    }

    /** Undoes updateThreadContext, restoring elements in reverse order. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        when {
            oldState === NO_THREAD_ELEMENTS -> return
            oldState is ThreadStates -> for (index in oldState.elements.indices.reversed()) {
                oldState.elements[index].restoreThreadContext(context, oldState.values[index])
            }
            else -> {
                val element = context.fold(null as ThreadContextElement<Any?>?) { found, item ->
                    found ?: item as? ThreadContextElement<Any?>
                }
                element?.restoreThreadContext(context, oldState)
            }
        }
    }
}

/**
 * Marks the thread context an undispatched resume installed as still to be restored. The first
 * clearThreadContext call claims that restore (returns true); later calls return false.
 */
class UndispatchedCompletion {
    private val pending = AtomicBoolean(true)

    fun clearThreadContext(): Boolean = pending.getAndSet(false)
}

/**
 * A continuation resumed through dispatcher. A suspending caller may park a reusable
 * CancellableCont in its reusable slot.
 */
class DispatchedCont(
    @JvmField val dispatcher: CoroutineDispatcher,
    @JvmField val continuation: Continuation<Any?>,
) : Continuation<Any?> {
    @Volatile
    @JvmField
    var reusableCancellableContinuation: Any? = null

    @JvmField
    val countOrElement: Any? = SharedConstants.threadContextElements(continuation.context)

    override val context: CoroutineContext
        get() = continuation.context

    override fun resumeWith(result: Result<Any?>) {
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { resumeInContext(result) })
        } else {
            resumeInContext(result)
        }
    }

    private fun resumeInContext(result: Result<Any?>) {
        val oldValue = SharedConstants.updateThreadContext(context, countOrElement)
        try {
            continuation.resumeWith(result)
        } finally {
            SharedConstants.restoreThreadContext(context, oldValue)
        }
    }

    override fun toString(): String = "DispatchedContinuation[$dispatcher, ${debugString(continuation)}]"

    companion object {
        @JvmField
        val REUSABLE_OFFSET: Long = UnsafeAccess.UNSAFE.objectFieldOffset(
            DispatchedCont::class.java.getDeclaredField("reusableCancellableContinuation")
        )
    }
}

/**
 * The cancellable state of a continuation, which a DispatchedCont can park in its reusable slot.
 * resumeMode 1 is plain and 2 reusable (it stays attached to the job after cancellation so it can
 * be parked again). state is ActiveMarker until an outcome is stored; the top 3 bits of decision
 * tell which side came first (claimReusableCancellableCont resets both on reuse). When the job of delegate's
 * context is cancelled while still active, delegate is resumed with the cause.
 */
@OptIn(InternalCoroutinesApi::class)
class CancellableCont(@JvmField val resumeMode: Int, @JvmField val delegate: ContImpl) {
    @Volatile
    @JvmField
    var decision: Int = UNDECIDED

    @Volatile
    @JvmField
    var state: Any? = ActiveMarker.INSTANCE

    @Volatile
    private var parentHandle: DisposableHandle? = null

    init {
        parentHandle = delegate.context[Job]?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
            if (cause != null) cancel(cause)
        }
    }

    fun takeState(): Any? = state

    fun exceptionalResult(state: Any?): Throwable? = (state as? FailureResult)?.exception

    fun successfulResult(state: Any?): Any? = if (state is CompletedCont) state.result else state

    /** Stops listening to the job's cancellation. */
    fun detachChild() {
        parentHandle?.dispose()
        parentHandle = null
    }

    private fun cancel(cause: Throwable) {
        if (!UnsafeAccess.UNSAFE.compareAndSwapObject(this, STATE_OFFSET, ActiveMarker.INSTANCE, FailureResult(cause))) {
            return
        }
        if (resumeMode != MODE_REUSABLE) {
            detachChild()
        }
        dispatchResume(this, delegate, false)
    }

    companion object {
        private const val MODE_REUSABLE = 2
        private const val UNDECIDED = 0x1fffffff

        @JvmField
        val STATE_OFFSET: Long = UnsafeAccess.UNSAFE.objectFieldOffset(CancellableCont::class.java.getDeclaredField("state"))

        @JvmField
        val DECISION_OFFSET: Long = UnsafeAccess.UNSAFE.objectFieldOffset(CancellableCont::class.java.getDeclaredField("decision"))
    }
}

/**
 * The coroutine of a scoped block: a child job of the caller's context that resumes uCont once
 * the block and all its children are done, unless the start call already returned the outcome.
 */
@OptIn(InternalCoroutinesApi::class)
class ScopedCoroutine(@JvmField val uCont: ContImpl, context: TaskContext) : AbstractCoroutine<Any?>(context, true, true) {
    // 0 undecided, 1 the start call suspended, 2 the outcome arrived first
    @Volatile
    private var decision = 0
    private var outcome: Any? = null

    override val isScopedCoroutine: Boolean
        get() = true

    override fun onCompleted(value: Any?) {
        finish(value)
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        finish(FailureResult(cause))
    }

    private fun finish(result: Any?) {
        outcome = result
        if (!decide(2)) {
            uCont.intercepted().resumeWithResult(result)
        }
    }

    @Synchronized
    private fun decide(value: Int): Boolean {
        if (decision != 0) {
            return false
        }
        decision = value
        return true
    }

    /** The suspension marker if the outcome is not there yet; else the value, or its failure thrown when shouldThrow. */
    fun outcomeOrSuspend(shouldThrow: Boolean): Any? {
        if (decide(1)) {
            return CoroutineSingletons.COROUTINE_SUSPENDED
        }
        val result = outcome
        if (shouldThrow && result is FailureResult) {
            throw result.exception
        }
        return result
    }
}

object MiscFunctions {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        ResultUtils.throwOnFailure(result)
    }

    /**
     * Runs block(receiver, coroutine) on this thread. Returns its outcome if the coroutine is
     * already complete, else the suspension marker (the coroutine then resumes its caller).
     */
    @JvmStatic
    fun startUndispatchedOrReturn(
        coroutine: ScopedCoroutine,
        shouldThrow: Boolean,
        receiver: Any?,
        block: Function2<Any?, Any?, Any?>,
    ): Any? {
        val started = try {
            block.invoke(receiver, coroutine)
        } catch (e: Throwable) {
            FailureResult(e)
        }
        if (started !== CoroutineSingletons.COROUTINE_SUSPENDED) {
            coroutine.resumeWithResult(started)
        }
        return coroutine.outcomeOrSuspend(shouldThrow)
    }

    @JvmStatic
    fun spOf(value: Int): TextUnit = value.sp

    @JvmStatic
    fun spOf(value: Double): TextUnit = value.sp
}
