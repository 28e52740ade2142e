/*
 * Turns subscription text into Xray outbound JSON objects and wraps one of them into a full core
 * config with the tunnel as inbound. parse decides whether the text is plain or base64, splits it
 * into lines and hands each to outbound, which picks a reader by scheme; stream builds the
 * transport block that vless, trojan and vmess share. A line that throws or yields null is simply
 * dropped, so one bad link never stops the rest.
 */
package unnamed

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Reads a subscription's share links into Xray outbounds and builds the core's config. */
object ShareLinks {

    /** The outbounds of the usable links, in order; the text may be plain or base64-encoded, and is else read as no links. */
    @JvmStatic
    fun parse(text: String): List<JSONObject> {
        // If decoding fails the text becomes "", whose single blank line the filter removes, so
        // parse returns an empty list.
        val plain = if (text.contains("://")) text else runCatching { decodeBase64(text) }.getOrDefault("")
        // getOrNull turns a parse exception into null, so mapNotNull drops thrown and rejected
        // links alike.
        return plain.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { runCatching { outbound(it) }.getOrNull() }.toList()
    }

    /** The config: the tunnel's descriptor as the inbound, the server, and a direct outbound. */
    @JvmStatic
    fun xrayConfig(outbound: JSONObject, tunFd: Int): JSONObject = JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("inbounds", JSONArray().put(JSONObject().put("tag", "tun").put("protocol", "tun")
            .put("settings", JSONObject().put("fd", tunFd).put("mtu", 1500))))
        .put("outbounds", JSONArray().put(outbound.put("tag", "proxy"))
            .put(JSONObject().put("tag", "direct").put("protocol", "freedom")))

    /**
     * URL-safe '-' and '_' are mapped back to '+' and '/'; the MIME decoder skips line breaks and
     * accepts missing '=' padding.
     */
    private fun decodeBase64(text: String): String =
        String(java.util.Base64.getMimeDecoder().decode(text.trim().replace('-', '+').replace('_', '/')), Charsets.UTF_8)

    private fun outbound(link: String): JSONObject? {
        val scheme = link.substringBefore("://").lowercase()
        // A vmess body after "://" is base64 JSON, not host and port, so it must be handled before
        // URI parsing.
        if (scheme == "vmess") return vmess(JSONObject(decodeBase64(link.substringAfter("://"))))
        val uri = URI(link)
        val host = uri.host ?: return null
        // URI reports -1 when no port is written, so such links are rejected.
        if (uri.port <= 0) return null
        // The user part holds the vless id, the trojan password or the ss credentials,
        // percent-decoded.
        val user = URLDecoder.decode(uri.rawUserInfo ?: return null, "UTF-8")
        // Parts without '=' are skipped and a repeated key keeps its last value;
        // "type=ws&security=tls&x" gives type=ws, security=tls.
        val query = (uri.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // Each branch adds its own fields to this same object before placing it in the outbound.
        val server = JSONObject().put("address", host).put("port", uri.port)
        return when (scheme) {
            "vless" -> JSONObject().put("protocol", "vless")
                .put("settings", JSONObject().put("vnext", JSONArray().put(server.put("users", JSONArray().put(
                    JSONObject().put("id", user).put("encryption", "none").put("flow", query["flow"] ?: ""))))))
                .put("streamSettings", stream(query["type"], query["security"], query["sni"], query["host"], query["path"]))
            "trojan" -> JSONObject().put("protocol", "trojan")
                .put("settings", JSONObject().put("servers", JSONArray().put(server.put("password", user))))
                .put("streamSettings", stream(query["type"], query["security"] ?: "tls", query["sni"], query["host"], query["path"]))
            "ss" -> {
                // Accepts plain "method:password" or its base64 form; "aes-256-gcm:pw" is used as
                // is.
                val credentials = if (':' in user) user else decodeBase64(user)
                if (':' !in credentials) return null
                JSONObject().put("protocol", "shadowsocks").put("settings", JSONObject().put("servers", JSONArray().put(
                    server.put("method", credentials.substringBefore(':')).put("password", credentials.substringAfter(':')))))
            }
            else -> null
        }
    }

    private fun vmess(link: JSONObject): JSONObject? {
        // An empty or missing field returns null from vmess itself, dropping the link.
        val host = link.optString("add").ifEmpty { return null }
        // optString yields the text of a string or a number, so both "443" and 443 parse.
        val port = link.optString("port").toIntOrNull() ?: return null
        val id = link.optString("id").ifEmpty { return null }
        // A missing or non-integer aid becomes alterId 0.
        val user = JSONObject().put("id", id).put("alterId", link.optString("aid").toIntOrNull() ?: 0).put("security", "auto")
        return JSONObject().put("protocol", "vmess")
            .put("settings", JSONObject().put("vnext", JSONArray().put(
                JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user)))))
            .put("streamSettings", stream(link.optString("net"), link.optString("tls"), link.optString("sni"),
                link.optString("host"), link.optString("path")))
    }

    private fun stream(network: String?, security: String?, serverName: String?, host: String?, path: String?): JSONObject {
        // Null or empty inputs default to tcp and none.
        val net = network?.ifEmpty { null } ?: "tcp"
        val sec = security?.ifEmpty { null } ?: "none"
        val stream = JSONObject().put("network", net).put("security", sec)
        if (sec == "tls" || sec == "reality") {
            // Builds "tlsSettings" or "realitySettings"; an empty sni falls back to host, then to
            // "".
            stream.put(sec + "Settings", JSONObject().put("serverName", serverName?.ifEmpty { null } ?: host ?: ""))
        }
        if (net == "ws") {
            // A ws stream with no path uses "/".
            stream.put("wsSettings", JSONObject().put("path", path ?: "/").put("headers", JSONObject().put("Host", host ?: "")))
        }
        return stream
    }
}
