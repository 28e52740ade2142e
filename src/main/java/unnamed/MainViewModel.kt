package unnamed

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galmetec.app.vpn.TunnelService
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The screen's state and actions: the account, and the VPN state and failure reason of the service. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    @JvmField
    val auth = AuthRepository(application, ApiClient())

    @Suppress("UNCHECKED_CAST")
    val authState: StateFlow<AuthState>
        get() = auth.state as StateFlow<AuthState>

    val vpnState: StateFlow<VpnState>
        get() = VpnStateHolder.stateView

    val vpnError: StateFlow<ConnectFailure?>
        get() = VpnStateHolder.error

    init {
        viewModelScope.launch { auth.restore() }
    }

    fun signIn(userName: String, password: String) {
        viewModelScope.launch { auth.signIn(userName, password) }
    }

    /** Disconnects first, so that no tunnel runs for the account that signed out. */
    fun signOut() {
        if (vpnState.value != VpnState.Off) disconnect()
        auth.signOut()
    }

    /** Starts the service with the account's subscription; the VPN permission is asked for before. */
    fun connect() {
        val account = authState.value.account ?: return
        val app = getApplication<Application>()
        app.startService(Intent(app, TunnelService::class.java).putExtra("subscription_url", account.subscriptionUrl))
    }

    fun disconnect() {
        val app = getApplication<Application>()
        app.startService(Intent(app, TunnelService::class.java).setAction("com.galmetec.app.STOP"))
    }
}
