package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.takeWhile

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
) : SuspendBody(2, completion?.asResumable()), BinaryFunction {
    override fun invoke(scope: Any?, completion: Any?): Any? = start(scope, completion)

    override fun copy(completion: Resumable?): SuspendBody = SetupCoroutine(repository, session, listener, completion, kind)

    override suspend fun body(argument: Any?): Any? =
        repository.items.takeWhile { session.isOpen }.collect { listener.onItem(it) }
}

/** Processes the repository's items that the filter accepts. */
class ProcessCoroutine(
    @JvmField val repository: Repository,
    @JvmField val filter: Filter,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte,
) : SuspendBody(2, completion?.asResumable()), BinaryFunction {
    override fun invoke(scope: Any?, completion: Any?): Any? = start(scope, completion)

    override fun copy(completion: Resumable?): SuspendBody = ProcessCoroutine(repository, filter, completion, kind)

    override suspend fun body(argument: Any?): Any? =
        repository.items.filter { filter.accept(it) }.collect { repository.process(it) }
}
