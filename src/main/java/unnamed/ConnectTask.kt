package unnamed

import com.galmetec.app.vpn.TunnelService
import java.io.IOException
import kotlinx.coroutines.Job
import libXray.LibXray
import org.json.JSONObject

/**
 * The service's connect job, a suspend lambda run on its IO scope: fetches the subscription, takes
 * the first server a config can be built from, establishes the tunnel and starts the core. Each
 * failure ends in onConnectFailed with its reason.
 */
class ConnectTask(
    @JvmField val service: TunnelService,
    @JvmField val subscriptionUrl: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), BinaryFunction {

    override fun invoke(scope: Any?, completion: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        return ConnectTask(service, subscriptionUrl, completion as Continuation<Any?>?).invokeSuspend(kotlin.Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        ResultUtils.throwOnFailure(result)
        val text = try {
            TunnelService.fetchText(subscriptionUrl)
        } catch (e: IOException) {
            service.onConnectFailed(ConnectFailure.Subscription, e)
            return kotlin.Unit
        }
        val outbound = ShareLinks.parse(text).firstOrNull()
        if (outbound == null) {
            service.onConnectFailed(ConnectFailure.NoServers, TunnelException("Нет серверов"))
            return kotlin.Unit
        }
        val tunnel = try {
            service.Builder()
                .addAddress("10.8.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .setSession("Galmetec VPN")
                .establish() ?: throw TunnelException("establish")
        } catch (e: Exception) {
            service.onConnectFailed(ConnectFailure.Tunnel, e)
            return kotlin.Unit
        }
        service.vpnInterface = tunnel
        val config = ShareLinks.xrayConfig(outbound, tunnel.fd)
        val request = JSONObject().put("apiVersion", 3).put("method", "runXrayFromJSON")
            .put("payload", JSONObject().put("configJSON", config.toString()))
        val response = try {
            JSONObject(LibXray.invoke(request.toString()))
        } catch (e: Exception) {
            service.onConnectFailed(ConnectFailure.Core, e)
            return kotlin.Unit
        }
        if (!response.optBoolean("success")) {
            val error = response.optString("error")
            service.onConnectFailed(ConnectFailure.Core, TunnelException(if (error.isEmpty()) "runXrayFromJSON" else error))
            return kotlin.Unit
        }
        service.running = true
        // A stop that came while connecting cancelled this job: the core it started is stopped.
        if (context[Job]?.isActive == false) {
            service.stopTunnel()
            return kotlin.Unit
        }
        VpnStateHolder.setState(VpnState.On)
        return kotlin.Unit
    }
}
