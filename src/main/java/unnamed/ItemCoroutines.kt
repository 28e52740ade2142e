package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.takeWhile
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** A source of items, and what is done with an item that passes a filter. */
interface Repository {
    val items: Flow<Any?>

    fun process(item: Any?)
}

interface Session {
    val isOpen: Boolean
}

fun interface Listener {
    fun onItem(item: Any?)
}

fun interface Filter {
    fun accept(item: Any?): Boolean
}

/** Hands the repository's items to the listener while the session is open. */
class SetupCoroutine(
    @JvmField val repository: Repository,
    @JvmField val session: Session,
    @JvmField val listener: Listener,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte,
) : SuspendLambda(2, completion), BinaryFunction {
    private var started = false

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        SetupCoroutine(repository, session, listener, completion as Continuation<Any?>?, kind).invokeSuspend(kotlin.Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultUtils.throwOnFailure(result)
        // A resumed pass hands the finished collection's outcome on.
        if (started) return result
        started = true
        return suspend {
            repository.items.takeWhile { session.isOpen }.collect { listener.onItem(it) }
        }.startCoroutineUninterceptedOrReturn(this)
    }
}

/** Processes the repository's items that the filter accepts. */
class ProcessCoroutine(
    @JvmField val repository: Repository,
    @JvmField val filter: Filter,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte,
) : SuspendLambda(2, completion), BinaryFunction {
    private var started = false

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        ProcessCoroutine(repository, filter, completion as Continuation<Any?>?, kind).invokeSuspend(kotlin.Unit)

    override fun invokeSuspend(result: Any?): Any? {
        ResultUtils.throwOnFailure(result)
        // A resumed pass hands the finished collection's outcome on.
        if (started) return result
        started = true
        return suspend {
            repository.items.filter { filter.accept(it) }.collect { repository.process(it) }
        }.startCoroutineUninterceptedOrReturn(this)
    }
}
