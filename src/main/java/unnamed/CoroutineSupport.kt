package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

typealias Continuation<T> = kotlin.coroutines.Continuation<T>

/** The marker a suspend call returns when it suspended. */
object CoroutineSingletons {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

typealias SuspendMarker = CoroutineSingletons

/** A two-argument function; a suspend lambda takes its continuation as the last argument. */
interface BinaryFunction : Function2<Any?, Any?, Any?>

interface UnaryFunction : Function1<Any?, Any?>

/** A failed outcome handed to invokeSuspend in place of a value. */
class FailureResult(@JvmField val exception: Throwable) : java.io.Serializable

typealias FailedResult = FailureResult

object ResultUtils {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailureResult) throw result.exception
    }

    @JvmStatic
    fun exceptionOrNull(result: Any?): Throwable? = (result as? FailureResult)?.exception
}

object ErrorLogger {
    @JvmStatic
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}

/**
 * A suspend lambda whose body is the state machine in invokeSuspend. Resuming runs the body with
 * the value, or a FailureResult, and hands a final outcome on to completion.
 */
abstract class SuspendLambda(
    @JvmField val arity: Int,
    @JvmField val completion: Continuation<Any?>?,
) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> =
        throw UnsupportedOperationException("create(Continuation;Any?) has not been overridden")

    open fun p(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = create(completion, value)

    override fun resumeWith(result: Result<Any?>) {
        val outcome: Result<Any?> = try {
            val value = invokeSuspend(result.getOrElse { FailureResult(it) })
            if (value === CoroutineSingletons.COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (e: Throwable) {
            Result.failure(e)
        }
        completion?.resumeWith(outcome)
    }
}

/** A launched coroutine, as the service keeps it. */
class LaunchedJob(@JvmField val job: Job) {
    val isActive: Boolean
        get() = job.isActive
}

/** A channel end that Java code can signal without suspending. */
class ObserverCallback(@JvmField val channel: Channel<Any?>) {
    fun send(value: Any?) {
        channel.trySend(value)
    }
}

object CoroutineLauncher {
    /**
     * Launches block, a suspend lambda taking (scope, continuation). Bit 0 of mask leaves the
     * context at its default.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<Any?, Any?, Any?>, mask: Int): LaunchedJob {
        val launchContext = if (mask and 1 != 0 || context == null) EmptyCoroutineContext else context
        return LaunchedJob(scope.launch(launchContext) {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> block.invoke(this, continuation.asResumable()) }
        })
    }

    /** Bit 0 of mask leaves the capacity at its default, a rendezvous channel. */
    @JvmStatic
    fun createChannel(capacity: Int, mask: Int, onUndelivered: Function1<Any?, kotlin.Unit>?): ObserverCallback =
        ObserverCallback(Channel(if (mask and 1 != 0) Channel.RENDEZVOUS else capacity, onUndeliveredElement = onUndelivered))
}
