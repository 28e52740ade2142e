package unnamed

/**
 * A one-argument function (Function1) whose body implementers write as emit or as apply;
 * each defaults to the other, so an implementer overrides one of them.
 */
interface Emitter : (Any?) -> Any? {
    fun emit(value: Any?): Any? = apply(value)

    fun apply(value: Any?): Any? = emit(value)

    override fun invoke(p1: Any?): Any? = emit(p1)
}

/** A no-argument function (Function0) called as get(). */
fun interface ValueSupplier : () -> Any? {
    fun get(): Any?

    override fun invoke(): Any? = get()
}

/** A value computed on first use (Kotlin's Lazy). */
interface LazyValue {
    fun getValue(): Any?
}

/** Something to release once done with. */
interface Releasable : AutoCloseable {
    override fun close()
}
