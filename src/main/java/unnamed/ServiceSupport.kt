/*
 * Holds the small pieces a VPN tunnel service leans on: coroutine failure handling, an IO
 * dispatcher wrapper, context, text and saved-state helpers, the foreground start and a stop
 * receiver. Failures from background coroutines reach either a caller's callback or the log, never
 * both. The receiver and the foreground start both act directly on the service they are given.
 */
package unnamed

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.util.Log
import android.view.View
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import com.galmetec.app.vpn.TunnelService
import java.io.Reader
import java.nio.charset.Charset
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers

/** Hands an uncaught coroutine failure to onFailure, or logs it when there is none. */
class ExceptionHandler(private val onFailure: ((Throwable) -> kotlin.Unit)?) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The log runs only when onFailure is null; a present callback returns Unit, which is not
        // null, so the elvis never falls through then.
        onFailure?.invoke(exception) ?: Log.w("Vpn", "Сбой в фоне", exception)
    }
}

/** A dispatcher that runs its work on another one. */
class DispatcherBase(@JvmField val target: CoroutineDispatcher) : CoroutineDispatcher() {
    /**
     * Both calls are forwarded, so target alone decides whether work is dispatched and where it
     * runs.
     */
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = target.isDispatchNeeded(context)

    override fun dispatch(context: CoroutineContext, block: Runnable) = target.dispatch(context, block)
}

object IoDispatcherHolder {
    @JvmField
    val dispatcher = DispatcherBase(Dispatchers.IO)
}

object CoroutineContextUtils {
    @JvmStatic
    fun combine(first: CoroutineContext, second: CoroutineContext): CoroutineContext = first + second
}

object TextCharsets {
    @JvmField
    val DEFAULT: Charset = Charsets.UTF_8
}

object CoroutineUtils {
    @JvmStatic
    fun readText(reader: Reader): String = reader.readText()

    @JvmStatic
    fun getSavedStateRegistryOwner(view: View): SavedStateRegistryOwner? = view.findViewTreeSavedStateRegistryOwner()
}

class TunnelException(message: String) : Exception(message)

object ForegroundServiceCompat {
    /** From SDK 34 a foreground service names its type; a VPN runs as a special-use service. */
    @JvmStatic
    fun startForegroundCompat(service: Service, notification: Notification) {
        // Id 1 is fixed, so calling this again updates the same notification instead of posting a
        // second one.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }
}

/** Stops the service's tunnel when it receives the STOP action. */
class TunnelReceiver(@JvmField val service: TunnelService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action, or an intent with no action, is ignored.
        if (intent.action == "com.galmetec.app.STOP") {
            service.stopTunnel()
        }
    }
}
