package io.dorrotec.qtv

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

private val youtubeId = Regex("""^(?:https?://)?(?:www\.|m\.)?(?:youtube\.com/(?:watch\?(?:.*&)?v=|embed/)|youtu\.be/)([\w-]{11})(?:[?&#/].*)?$""")

/** The embed URL of a YouTube watch, youtu.be or embed link, autoplaying and looping; null for anything else. */
fun youtubeEmbedUrl(videoUrl: String?): String? {
    val id = videoUrl?.trim()?.let { youtubeId.find(it) }?.groupValues?.get(1) ?: return null
    // A single video loops only as a playlist of itself.
    return "https://www.youtube.com/embed/$id?autoplay=1&loop=1&playlist=$id&controls=0"
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun YouTubePlayer(embedUrl: String, modifier: Modifier) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webViewClient = WebViewClient()
                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
            }
        },
        update = { it.loadUrl(embedUrl) },
        modifier = modifier,
    )
}
