package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive

/** A continuation the suspend blocks pass to each other explicitly. */
interface Resumable : Continuation<Any?>

/** Lets a plain continuation stand where a Resumable is expected. */
class ResumableAdapter(@JvmField val delegate: Continuation<Any?>) : Resumable {
    override val context: CoroutineContext
        get() = delegate.context

    override fun resumeWith(result: Result<Any?>) = delegate.resumeWith(result)
}

@Suppress("UNCHECKED_CAST")
fun Continuation<*>.asResumable(): Resumable = this as? Resumable ?: ResumableAdapter(this as Continuation<Any?>)

/** The completion handed to a block's invoke, as a Resumable (null stays null). */
fun resumableOf(completion: Any?): Resumable? = (completion as Continuation<*>?)?.asResumable()

typealias Results = ResultUtils

typealias Errors = ErrorLogger

/**
 * Runs plain suspend code for a caller that passes its continuation explicitly. Returns the
 * result, or the suspension marker and resumes completion later.
 */
fun callSuspending(completion: Continuation<Any?>?, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(checkNotNull(completion) { "no continuation to resume" })

/** Calls a block written as (argument, continuation) from suspend code. */
suspend fun Function2<Any?, Any?, Any?>.callBlock(argument: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { continuation -> invoke(argument, continuation.asResumable()) }

/** Calls a block written as (continuation) from suspend code. */
suspend fun Function1<Any?, Any?>.callBlock(): Any? =
    suspendCoroutineUninterceptedOrReturn { continuation -> invoke(continuation.asResumable()) }

/**
 * A suspend lambda: invoke starts a fresh copy from create, whose invokeSuspend runs the state
 * machine; resuming it hands a final outcome on to completion.
 */
abstract class SuspendBlock(arity: Int, completion: Resumable?) : SuspendLambda(arity, completion), Resumable {
    /** The coroutine context the block runs in (its completion's). */
    val savedContext: CoroutineContext
        get() = context

    open fun create(completion: Resumable?, value: Any?): Resumable =
        throw UnsupportedOperationException("create(Resumable;Any?) has not been overridden")

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
        create(completion?.asResumable(), value)
}

/**
 * A suspend block whose body is ordinary suspend code: the first pass starts body with the
 * invoked argument, and a resumed pass hands the body's outcome on.
 */
abstract class SuspendBody(arity: Int, completion: Resumable?) : SuspendBlock(arity, completion) {
    /** The receiver or parameter the block was invoked with. */
    @JvmField
    var argument: Any? = null

    private var started = false

    /** A new instance with the same captured values and the given completion. */
    protected abstract fun copy(completion: Resumable?): SuspendBody

    protected abstract suspend fun body(argument: Any?): Any?

    final override fun create(completion: Resumable?, value: Any?): Resumable =
        copy(completion).also { it.argument = value }

    /** What invoke does: a fresh copy run with value until it finishes or suspends. */
    fun start(value: Any?, completion: Any?): Any? =
        (create(resumableOf(completion), value) as SuspendBody).invokeSuspend(kotlin.Unit)

    final override fun invokeSuspend(result: Any?): Any? {
        Results.throwOnFailure(result)
        if (started) return result
        started = true
        val value = argument
        return (suspend { body(value) }).startCoroutineUninterceptedOrReturn(this)
    }
}

/** coroutineScope { block(scope) } for a caller that passes its continuation explicitly. */
fun scoped(block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
    callSuspending(continuation) { coroutineScope { block.callBlock(this) } }

/**
 * A block run in a scope. Kind 13 waits for one signal on an ObserverCallback's channel and
 * returns it; any other kind (21) emits its argument to an Effect.
 */
class ScopedBlock(@JvmField val target: Any?, completion: Resumable?, @JvmField val kind: Int) :
    SuspendBody(2, completion), BinaryFunction {
    override fun invoke(value: Any?, completion: Any?): Any? = start(value, completion)

    override fun copy(completion: Resumable?): SuspendBody = ScopedBlock(target, completion, kind)

    override suspend fun body(argument: Any?): Any? = when (kind) {
        13 -> (target as ObserverCallback).channel.receive()
        else -> (target as Effect).emit(argument)
    }
}

/** The coroutine scope a block is invoked with. */
typealias DebounceState = CoroutineScope

fun CoroutineScope.scopeContext(): CoroutineContext = coroutineContext

object FlowUtils {
    @JvmStatic
    fun isActive(context: CoroutineContext): Boolean = context.isActive
}

/** Work to run later, as a suspend function. */
typealias PendingWork = suspend () -> Any?

/** An action with a suspending run. */
interface SuspendAction {
    suspend fun run()
}

fun SuspendAction.run(completion: Continuation<Any?>): Any? = callSuspending(completion) { run() }

