// Shared by the stand-in servers in stubs/: the library read from stubs/library.json and small
// HTTP helpers for com.sun.net.httpserver. Not part of the app.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class StubLibrary(file: File = File("stubs/library.json")) {
    val root = JSONObject(file.readText())
    val libraries: List<JSONObject> = root.getJSONArray("libraries").objects()
    val items: List<JSONObject> = root.getJSONArray("items").objects()

    fun itemsIn(libraryId: String?) = items.filter { libraryId == null || it.getString("library") == libraryId }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

fun HttpExchange.query(): Map<String, String> =
    (requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

fun HttpExchange.reply(code: Int, body: Any? = null) {
    val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
    responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
}

fun randomCode(length: Int, alphabet: String) = (1..length).map { alphabet.random() }.joinToString("")
