// Starts every stand-in in stubs/ on loopback and points this JVM at them: https.proxyHost/Port and
// a trust store holding the stand-in's certificate for https://plex.tv, neemovod.jellyfin.url for the
// Jellyfin sign-in host. As a JUnit rule it runs around each test; the README's start command uses it
// the same way. Not part of the app.
package stubs

import org.junit.rules.ExternalResource

class StubServers : ExternalResource() {
    lateinit var plexServer: PlexServerReplacement
    lateinit var plexTv: PlexTvStandIn
    lateinit var jellyfin: JellyfinReplacement

    public override fun before() {
        val library = StubLibrary()
        plexServer = PlexServerReplacement(library)
        plexTv = PlexTvStandIn(library, plexServer.url)
        jellyfin = JellyfinReplacement(library)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", plexTv.proxyPort.toString())
        System.setProperty("javax.net.ssl.trustStore", plexTv.certificateStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "stub-pass")
        System.setProperty("neemovod.jellyfin.url", jellyfin.url)
    }

    public override fun after() {
        plexTv.stop()
        plexServer.stop()
        jellyfin.stop()
    }
}
