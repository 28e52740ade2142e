package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class VpnState { Off, Connecting, On }

/** A MutableStateFlow whose value Java code sets with updateState(expected, value). */
class ObservableState<T>(private val flow: MutableStateFlow<T>) : MutableStateFlow<T> by flow {
    constructor(initial: T) : this(MutableStateFlow(initial))

    /** A null expected value sets the value unconditionally; otherwise compare-and-set. */
    fun updateState(expected: Any?, value: T): Boolean {
        if (expected == null) {
            flow.value = value
            return true
        }
        @Suppress("UNCHECKED_CAST")
        return flow.compareAndSet(expected as T, value)
    }
}

/** A read-only view of a state flow. */
class StateView<T>(@JvmField val flow: StateFlow<T>) : StateFlow<T> by flow

/** The VPN state and the reason of the last failed connect, shared by the service and the screen. */
object VpnStateHolder {
    @JvmField
    val state = ObservableState(VpnState.Off)

    @JvmField
    val stateView = StateView<VpnState>(state)

    @JvmField
    val error = ObservableState<ConnectFailure?>(null)

    /** A new state clears the failure reason; onConnectFailed sets both fields itself. */
    @JvmStatic
    fun setState(value: VpnState) {
        error.updateState(null, null)
        state.updateState(null, value)
    }
}
