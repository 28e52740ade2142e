/*
 * Runs TunnelService in Robolectric against a Loopback server that serves the subscription. For
 * each way a connect can end, it checks VpnStateHolder's state and failure reason, the config
 * LibXray runs, the tunnel and the foreground notification. Each test starts with the core
 * stopped, the state Off and the VPN permission given, and afterwards closes its servers and
 * resets again. The connect finishes asynchronously, so waitFor polls while idling the main
 * looper, and Loopback.hold lets a test act while the fetch still waits for its answer.
 */
package com.galmetec.app.vpn

import android.content.Intent
import android.os.Looper
import android.util.Log
import com.galmetec.app.Host
import com.galmetec.app.Loopback
import java.io.IOException
import libXray.LibXray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import standin.VpnBuilderStandIn
import unnamed.ConnectFailure
import unnamed.VpnState
import unnamed.VpnStateHolder

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    /**
     * Every Loopback made by subscription(); closing one also opens a held gate so no handler
     * thread stays blocked.
     */
    private val servers = ArrayList<Loopback>()

    @Before
    fun permissionGiven() {
        Host.resetVpn()
        // A null prepare result makes VpnService.prepare report the permission as given.
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stopAll() {
        servers.forEach { it.close() }
        Host.resetVpn()
    }

    /**
     * Defaults serve Host.LINK with status 200.
     */
    private fun subscription(status: Int = 200, body: String = Host.LINK) = Loopback(status, body).also { servers.add(it) }

    /**
     * Starts the service as the system would for the screen's connect intent: created, then one
     * start command with start id 1.
     */
    private fun start(url: String): ServiceController<TunnelService> =
        Robolectric.buildService(TunnelService::class.java, Intent().putExtra("subscription_url", url)).create().startCommand(0, 1)

    /**
     * Polls for up to 15 s, idling the main looper between checks so posted work runs, and fails
     * with the current state on timeout.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("no $what; the state is ${VpnStateHolder.state.value}")
            Thread.sleep(10)
        }
    }

    private fun waitFor(state: VpnState) = waitFor("state $state") { VpnStateHolder.state.value == state }

    @Test
    fun connectsThroughTheSubscriptionsServer() {
        val server = subscription()
        // Holding the answer keeps the connect mid-fetch, so the state right after start must be
        // Connecting; On can only follow release.
        server.hold()
        val service = start(server.url)
        assertEquals(VpnState.Connecting, VpnStateHolder.state.value)
        server.release()
        waitFor(VpnState.On)

        // The running config must hold the link parsed into a vless outbound with its host, user
        // id and websocket path, plus an inbound on the service's own interface descriptor.
        val config = JSONObject(LibXray.runningConfig()!!)
        val proxy = config.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("vless", proxy.getString("protocol"))
        val server0 = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vpn1.example.net", server0.getString("address"))
        assertEquals("5f1c0e2a-8f5e-4a43-9d31-2a77e01b6b21", server0.getJSONArray("users").getJSONObject(0).getString("id"))
        assertEquals("/ws", proxy.getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
        val tun = config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings")
        assertEquals(service.get().vpnInterface!!.fd, tun.getInt("fd"))
        // lastSettings lists the builder calls; the tunnel takes one /32 address and routes all
        // IPv4 traffic.
        assertTrue(VpnBuilderStandIn.lastSettings().containsAll(listOf("address 10.8.0.2/32", "route 0.0.0.0/0")))
        assertTrue(service.get().running)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("VPN включён", shadowOf(notification).contentTitle)
        assertNull(VpnStateHolder.error.value)
    }

    /**
     * A failed connect must stop the service by itself, leave the state Off with this reason, and
     * drop both the interface and the running flag.
     */
    private fun assertFailsWith(reason: ConnectFailure, service: ServiceController<TunnelService>) {
        waitFor("stop") { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(VpnState.Off, VpnStateHolder.state.value)
        assertEquals(reason, VpnStateHolder.error.value)
        assertNull(service.get().vpnInterface)
        assertFalse(service.get().running)
    }

    @Test
    fun aSubscriptionThatCantBeFetchedFailsWithSubscription() {
        // A 404 from the subscription server makes the fetch fail.
        assertFailsWith(ConnectFailure.Subscription, start(subscription(404, "gone").url))
    }

    @Test
    fun aSubscriptionWithoutAUsableLinkFailsWithNoServers() {
        // Neither a vless line without a host among stray text nor a single word yields a usable
        // server.
        assertFailsWith(ConnectFailure.NoServers, start(subscription(body = "vless://no-host\nhello world\n").url))
        assertFailsWith(ConnectFailure.NoServers, start(subscription(body = "error").url))
    }

    @Test
    fun withoutTheVpnPermissionTheTunnelFails() {
        // A non-null prepare intent means no permission, so the tunnel can't be built and the core
        // is never started.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        assertFailsWith(ConnectFailure.Tunnel, start(subscription().url))
        assertNull(LibXray.runningConfig())
    }

    @Test
    fun aCoreThatWontStartFailsWithCoreAndItsError() {
        // Starting a core first makes the service's own start fail; ShadowLog is cleared so the
        // first warning found is the service's.
        LibXray.invoke("""{"apiVersion":3,"method":"runXrayFromJSON","payload":{"configJSON":"{\"inbounds\":[{}],\"outbounds\":[{\"protocol\":\"freedom\"}]}"}}""")
        ShadowLog.clear()
        val service = start(subscription().url)
        assertFailsWith(ConnectFailure.Core, service)
        val logged = ShadowLog.getLogsForTag("Vpn").first { it.type == Log.WARN }
        // The service logs the core's error as a warning under the tag Vpn, keeping LibXray's
        // message.
        assertEquals("xray is already running", logged.throwable.message)
    }

    @Test
    fun aSecondStartWhileConnectingIsIgnored() {
        val server = subscription()
        server.hold()
        val service = start(server.url)
        // A second start command arrives while the fetch is held; a single hit on the server shows
        // it fetched only once.
        service.startCommand(0, 2)
        server.release()
        waitFor(VpnState.On)
        assertEquals(1, server.hits.get())
    }

    @Test
    fun aServiceDestroyedWhileConnectingLeavesNoCoreRunning() {
        val server = subscription()
        server.hold()
        val service = start(server.url)
        // The service is destroyed while the fetch is held, and after release the connect must end
        // with no core running and the state Off.
        service.destroy()
        server.release()
        // Waits on the connect's job itself, then checks the state, the flag and the core.
        waitFor("the connect to end") { service.get().connectionJob.job.isCompleted }
        assertEquals(VpnState.Off, VpnStateHolder.state.value)
        assertFalse(service.get().running)
        assertNull(LibXray.runningConfig())
    }

    @Test
    fun stopEndsTheCoreTheTunnelAndTheForeground() {
        val service = start(subscription().url)
        waitFor(VpnState.On)
        val tunnel = service.get().vpnInterface!!
        // Stop is handled within the start command, so the asserts right after need no waiting.
        service.withIntent(Intent("com.galmetec.app.STOP")).startCommand(0, 2)
        assertEquals(VpnState.Off, VpnStateHolder.state.value)
        assertNull(LibXray.runningConfig())
        assertNull(service.get().vpnInterface)
        // The old interface's descriptor is closed, not just dropped.
        assertFalse(tunnel.fileDescriptor.valid())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(VpnStateHolder.error.value)
    }

    @Test
    fun fetchTextReadsTheBodyAndRefusesAnErrorStatus() {
        assertEquals(Host.LINK, TunnelService.fetchText(subscription().url))
        try {
            // An error status throws IOException with "HTTP " and the code as its message.
            TunnelService.fetchText(subscription(404, "no").url)
            fail("a 404 was read as text")
        } catch (e: IOException) {
            assertEquals("HTTP 404", e.message)
        }
    }
}
