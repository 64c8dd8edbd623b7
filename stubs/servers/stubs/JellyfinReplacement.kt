// Replacement for a Jellyfin server, which this machine lacks: QuickConnect (Initiate, Connect,
// Authorize, Users/AuthenticateWithQuickConnect), System/Info and Items over the library in
// stubs/library.json, checking tokens. Not part of the app.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class JellyfinReplacement(private val library: StubLibrary) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val config = library.root.getJSONObject("jellyfin")
    private val tokens = ConcurrentHashMap.newKeySet<String>().apply { add(config.getString("apiKey")) }
    // secret -> request, with Authenticated set once a signed-in user authorizes its code
    private val requests = ConcurrentHashMap<String, JSONObject>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        // Only X-Emby-Token or api_key is read as the token, unlike Jellyfin, which also accepts
        // the token in an Authorization header of the MediaBrowser scheme.
        server.createContext("/") { ex ->
            val token = ex.requestHeaders.getFirst("X-Emby-Token") ?: ex.query()["api_key"]
            val query = ex.query()
            when (ex.requestURI.path.trimEnd('/')) {
                "/QuickConnect/Initiate" -> {
                    val request = JSONObject().put("Secret", UUID.randomUUID().toString().replace("-", ""))
                        .put("Code", randomCode(6, "0123456789")).put("Authenticated", false)
                    requests[request.getString("Secret")] = request
                    ex.reply(200, request)
                }
                "/QuickConnect/Connect" -> requests[query["Secret"]]?.let { ex.reply(200, it) } ?: ex.reply(404)
                "/QuickConnect/Authorize" -> ex.reply(if (token in tokens) authorize(query["Code"] ?: "") else 401)
                "/Users/AuthenticateWithQuickConnect" -> {
                    val secret = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("Secret")
                    if (requests[secret]?.optBoolean("Authenticated") != true) return@createContext ex.reply(401)
                    requests.remove(secret)
                    val accessToken = UUID.randomUUID().toString().replace("-", "").also { tokens.add(it) }
                    // The reply holds only AccessToken and User, while Jellyfin's authentication
                    // result also carries SessionInfo and ServerId.
                    ex.reply(200, JSONObject().put("AccessToken", accessToken)
                        .put("User", JSONObject().put("Id", config.getString("userId")).put("Name", config.getString("userName"))))
                }
                else -> if (token !in tokens) ex.reply(401) else route(ex.requestURI.path.trimEnd('/'), query)?.let { ex.reply(200, it) } ?: ex.reply(404)
            }
        }
        server.start()
    }

    // What a signed-in user does in the dashboard's QuickConnect page.
    fun authorize(code: String): Int =
        requests.values.firstOrNull { it.getString("Code") == code }?.let { it.put("Authenticated", true); 204 } ?: 404

    private fun route(path: String, query: Map<String, String>): JSONObject? = when {
        path == "/System/Info" -> JSONObject().put("ServerName", config.getString("serverName")).put("Id", config.getString("id")).put("Version", "10.11.0")
        path == "/Items" && query["Recursive"] == "false" -> page(library.libraries.map {
            JSONObject().put("Id", it.getString("id")).put("Name", it.getString("title"))
                .put("CollectionType", it.getString("jellyfinType")).put("Type", "CollectionFolder")
        })
        path == "/Items" -> {
            val types = query["IncludeItemTypes"]?.split(',')
            val genres = query["Genres"]?.split('|')
            // StartIndex and Limit are ignored, so every match comes back in one page with
            // TotalRecordCount equal to its size, unlike Jellyfin, which pages by them.
            page(library.itemsIn(query["ParentId"]).map(::item).filter { item ->
                (types == null || item.getString("Type") in types) &&
                    (genres == null || item.getJSONArray("Genres").let { g -> (0 until g.length()).any { g.getString(it) in genres } })
            })
        }
        else -> null
    }

    private fun item(source: JSONObject) = JSONObject()
        .put("Id", source.getString("id"))
        .put("Name", source.getString("title"))
        .put("Type", if (source.has("series")) "Episode" else "Movie")
        .put("Overview", source.optString("summary"))
        .put("RunTimeTicks", source.getLong("minutes") * 60_000L * 10_000L)
        .put("ProductionYear", source.getInt("year"))
        .put("Genres", source.getJSONArray("genres"))
        .apply {
            if (source.has("series")) {
                put("SeriesName", source.getString("series")).put("ParentIndexNumber", source.getInt("season")).put("IndexNumber", source.getInt("episode"))
            }
        }

    private fun page(items: List<JSONObject>) = JSONObject().put("Items", JSONArray(items)).put("TotalRecordCount", items.size)

    fun stop() = server.stop(0)
}
