// Replacement for a Plex Media Server, which this machine lacks: serves the library in
// stubs/library.json at /identity, /library/sections and /library/sections/{key}/allLeaves|all,
// checking the server token. Not part of the app.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PlexServerReplacement(private val library: StubLibrary) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val config = library.root.getJSONObject("plexServer")
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        // Every answer is JSON, unlike Plex Media Server, which answers XML unless JSON is
        // requested.
        server.createContext("/") { ex ->
            val token = ex.requestHeaders.getFirst("X-Plex-Token") ?: ex.query()["X-Plex-Token"]
            val path = ex.requestURI.path.trimEnd('/')
            val section = Regex("/library/sections/([^/]+)/(allLeaves|all)").matchEntire(path)
            when {
                // Every path needs the token here, /identity too, which Plex Media Server answers
                // without one.
                token != config.getString("token") -> ex.reply(401)
                path == "/identity" -> ex.reply(200, container(JSONObject().put("machineIdentifier", config.getString("clientIdentifier"))))
                path == "/library/sections" -> ex.reply(200, container(JSONObject().put("Directory", JSONArray(library.libraries.map {
                    JSONObject().put("key", it.getString("id")).put("title", it.getString("title")).put("type", it.getString("plexType"))
                }))))
                section != null && library.libraries.none { it.getString("id") == section.groupValues[1] } -> ex.reply(404)
                // X-Plex-Container-Start and Size are ignored and the whole section is returned,
                // unlike Plex Media Server, which pages by them.
                section != null -> ex.reply(200, container(JSONObject().put("Metadata", JSONArray(
                    metadata(library.itemsIn(section.groupValues[1]), leaves = section.groupValues[2] == "allLeaves")
                ))))
                else -> ex.reply(404)
            }
        }
        server.start()
    }

    // allLeaves lists playable items; all lists movies, and each series once as a show without media.
    private fun metadata(items: List<JSONObject>, leaves: Boolean): List<JSONObject> {
        if (!leaves && items.any { it.has("series") }) {
            return items.map { it.getString("series") }.distinct().map { JSONObject().put("ratingKey", "show-${it.hashCode()}").put("title", it).put("type", "show") }
        }
        return items.map { item ->
            JSONObject()
                .put("ratingKey", item.getString("id"))
                .put("title", item.getString("title"))
                .put("summary", item.optString("summary"))
                .put("year", item.getInt("year"))
                .put("duration", item.getLong("minutes") * 60_000L)
                .put("type", if (item.has("series")) "episode" else "movie")
                .put("Genre", JSONArray(item.getJSONArray("genres").let { g -> (0 until g.length()).map { JSONObject().put("tag", g.getString(it)) } }))
                .put("Media", JSONArray().put(JSONObject().put("Part", JSONArray().put(JSONObject().put("key", "/library/parts/${item.getString("id")}/file.mp4")))))
                .apply {
                    if (item.has("series")) {
                        put("grandparentTitle", item.getString("series")).put("parentIndex", item.getInt("season")).put("index", item.getInt("episode"))
                    }
                }
        }
    }

    private fun container(content: JSONObject) = JSONObject().put("MediaContainer", content)

    fun stop() = server.stop(0)
}
