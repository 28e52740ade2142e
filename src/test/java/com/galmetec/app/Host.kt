package com.galmetec.app

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import libXray.LibXray
import org.robolectric.RuntimeEnvironment
import standin.AccountServiceStandIn
import standin.AndroidKeyStoreStandIn
import unnamed.VpnState
import unnamed.VpnStateHolder

/** The host's stand-ins as the tests use them. */
object Host {
    const val LOGIN = "anna"
    const val PASSWORD = "secret-1"
    const val LINK = "vless://5f1c0e2a-8f5e-4a43-9d31-2a77e01b6b21@vpn1.example.net:443?type=ws&security=tls&sni=vpn1.example.net&path=%2Fws#Frankfurt"

    /**
     * Starts the account service stand-in for LOGIN / PASSWORD, trusted and with the keystore
     * stand-in, with no session stored from an earlier test.
     */
    fun accountService(subscription: String = LINK): AccountServiceStandIn {
        RuntimeEnvironment.getApplication().getSharedPreferences("auth", 0).edit().clear().commit()
        AndroidKeyStoreStandIn.install()
        val service = AccountServiceStandIn(LOGIN, PASSWORD, subscription)
        service.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(AccountServiceStandIn.socketFactory())
        return service
    }

    /** Puts the core and the shared VPN state back as a fresh process has them. */
    fun resetVpn() {
        if (LibXray.runningConfig() != null) LibXray.invoke("""{"apiVersion":3,"method":"stopXray","payload":{}}""")
        VpnStateHolder.setState(VpnState.Off)
    }
}

/** A plain HTTP server on loopback answering every request with status and body, once gate opens. */
class Loopback(private val status: Int, private val body: String) : AutoCloseable {
    val hits = AtomicInteger()
    private var held = CountDownLatch(0)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8).apply {
        createContext("/") { exchange ->
            hits.incrementAndGet()
            held.await()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/sub"

    /** Holds every answer until release(). */
    fun hold() {
        held = CountDownLatch(1)
    }

    fun release() = held.countDown()

    override fun close() {
        held.countDown()
        server.stop(0)
    }
}
