// Plain stand-in for plex.tv, a sign-in service that cannot be reached here: the PIN flow (create,
// link as a person does at plex.tv/link, poll), the account's server list and /identity. It serves
// HTTPS with a self-signed certificate for plex.tv behind an HTTP CONNECT proxy on loopback, so a JVM
// whose https.proxyHost/https.proxyPort point at the proxy, and whose trust store (javax.net.ssl.trustStore)
// is the certificate's store, reaches it as https://plex.tv. Not part of the app.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class PlexTvStandIn(library: StubLibrary, private val plexServerUrl: String) {
    private val account = library.root.getJSONObject("plexAccount")
    private val plexServer = library.root.getJSONObject("plexServer")
    private val pins = ConcurrentHashMap<Long, JSONObject>()
    private val nextPinId = AtomicLong(1000)
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val proxy = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
    val proxyPort get() = proxy.localPort
    val certificateStore = File("target/stub-plex-tv-cert.p12")

    init {
        https.httpsConfigurator = HttpsConfigurator(selfSignedContext())
        https.executor = Executors.newCachedThreadPool()
        https.createContext("/") { ex ->
            val token = ex.requestHeaders.getFirst("X-Plex-Token") ?: ex.query()["X-Plex-Token"]
            val path = ex.requestURI.path.trimEnd('/')
            val pinId = Regex("/api/v2/pins/(\\d+)").matchEntire(path)?.groupValues?.get(1)?.toLong()
            when {
                // No X-Plex-Client-Identifier header is required here, unlike plex.tv, which
                // rejects pin requests without one.
                path == "/api/v2/pins" && ex.requestMethod == "POST" -> {
                    // A pin here holds only id, code and authToken and never expires, unlike
                    // plex.tv, whose pins carry expiresIn and expiresAt and lapse after that time.
                    val pin = JSONObject().put("id", nextPinId.incrementAndGet())
                        .put("code", randomCode(4, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789")).put("authToken", JSONObject.NULL)
                    pins[pin.getLong("id")] = pin
                    ex.reply(201, pin)
                }
                pinId != null -> pins[pinId]?.let { ex.reply(200, it) } ?: ex.reply(404)
                path == "/api/v2/pins/link" -> ex.reply(link(ex.query()["code"] ?: "", token))
                token != account.getString("token") -> ex.reply(401)
                path == "/identity" -> ex.reply(200, JSONObject().put("username", account.getString("username")))
                path == "/api/v2/resources" -> ex.reply(200, JSONArray().put(
                    JSONObject().put("name", plexServer.getString("name")).put("provides", "server")
                        .put("clientIdentifier", plexServer.getString("clientIdentifier"))
                        .put("accessToken", plexServer.getString("token"))
                        .put("connections", JSONArray().put(JSONObject().put("uri", plexServerUrl).put("local", true)))
                ))
                else -> ex.reply(404)
            }
        }
        https.start()
        thread(isDaemon = true) { while (!proxy.isClosed) runCatching { tunnel(proxy.accept()) } }
    }

    // What a person signed in to the account does at plex.tv/link: the PIN then carries the token.
    fun link(code: String, token: String? = account.getString("token")): Int {
        val pin = pins.values.firstOrNull { it.getString("code").equals(code, ignoreCase = true) }
        return when {
            token != account.getString("token") -> 401
            pin == null -> 404
            else -> 204.also { pin.put("authToken", token) }
        }
    }

    // CONNECT plex.tv:443 is piped to the HTTPS server; any other host is refused.
    private fun tunnel(client: Socket) = thread(isDaemon = true) {
        runCatching { client.use {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return@runCatching)
            val target = head.lineSequence().first().split(' ').getOrNull(1)
            if (target != "plex.tv:443") {
                client.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return@runCatching
            }
            Socket("127.0.0.1", https.address.port).use { upstream ->
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val back = thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }; client.shutdownOutput() }
                runCatching { input.copyTo(upstream.getOutputStream()) }
                runCatching { upstream.shutdownOutput() }
                back.join()
            }
        } }
    }

    private fun selfSignedContext(): SSLContext {
        val store = certificateStore
        if (!store.exists()) {
            store.parentFile.mkdirs()
            ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "plex.tv",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=plex.tv", "-ext", "SAN=dns:plex.tv", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "stub-pass"
            ).inheritIO().start().waitFor()
        }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stub-pass".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "stub-pass".toCharArray()) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    fun stop() {
        proxy.close()
        https.stop(0)
    }
}
