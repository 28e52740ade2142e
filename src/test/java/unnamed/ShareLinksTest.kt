/*
 * Checks that ShareLinks.parse turns share-link text (one link per line, or a Base64 block of such
 * lines) into outbound JSON objects, in input order, each carrying "protocol", "settings" and
 * "streamSettings". Each test builds its text, compares the protocol list, then reads single
 * server fields through org.json getters.
 */
package unnamed

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class ShareLinksTest {
    private fun protocols(text: String) = ShareLinks.parse(text).map { it.getString("protocol") }

    @Test
    fun readsEachKindOfLinkAndSkipsThoseNoConfigCanBeMadeFrom() {
        val vmess = Base64.getEncoder().encodeToString(
            """{"add":"vm.example.net","port":"8443","id":"1d0c","aid":"0","net":"ws","tls":"tls","path":"/v"}""".toByteArray())
        val ss = Base64.getEncoder().encodeToString("aes-256-gcm:pass".toByteArray())
        val text = listOf(
            "trojan://pw@tr.example.net:443?sni=tr.example.net#A",
            "vless://id@no-port.example.net#NoPort",
            "vmess://$vmess",
            "not a link",
            "ss://$ss@ss.example.net:8388#B",
            "http://example.net:80/",
        ).joinToString("\n")
        // The vless link with no port, the plain sentence and the http link must yield nothing, so
        // three outbounds remain.
        assertEquals(listOf("trojan", "vmess", "shadowsocks"), protocols(text))

        val outbounds = ShareLinks.parse(text)
        val trojan = outbounds[0]
        assertEquals("pw", trojan.getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("password"))
        assertEquals("tls", trojan.getJSONObject("streamSettings").getString("security"))
        val vmessServer = outbounds[1].getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(8443, vmessServer.getInt("port"))
        assertEquals("/v", outbounds[1].getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
        val ssServer = outbounds[2].getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("aes-256-gcm", ssServer.getString("method"))
        assertEquals("pass", ssServer.getString("password"))
    }

    @Test
    fun aBase64SubscriptionIsDecodedFirst() {
        val links = "vless://id@one.example.net:443\r\ntrojan://pw@two.example.net:443\n"
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(links.toByteArray())
        assertEquals(listOf("vless", "trojan"), protocols(encoded))
        // The 64 bytes of links encode to 88 characters, past the MIME line length of 76, so this
        // input has a CRLF inside the Base64.
        assertEquals(listOf("vless", "trojan"), protocols(Base64.getMimeEncoder().encodeToString(links.toByteArray())))
    }
}
