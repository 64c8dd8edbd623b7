package com.evrerix.neemovod.ui.player

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Full-screen playback of url, joined startOffsetMs into the stream once it is prepared. A new url
 * makes a new view; a tap calls onTap.
 */
@Composable
fun VideoPlayer(url: String, startOffsetMs: Long, onTap: () -> Unit) {
    val currentOnTap by rememberUpdatedState(onTap)
    key(url) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setOnPreparedListener {
                        seekTo(startOffsetMs.toInt())
                        start()
                    }
                    setOnClickListener { currentOnTap() }
                    setVideoURI(Uri.parse(url))
                }
            },
            modifier = Modifier.fillMaxSize()
        )
    }
}
