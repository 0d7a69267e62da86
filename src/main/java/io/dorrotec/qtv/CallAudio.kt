package io.dorrotec.qtv

import android.content.Context
import android.media.MediaPlayer

/** Plays a call: the bell, then the patient's voice clip when calling by name. */
class CallAudio(private val context: Context) {
    private var player: MediaPlayer? = null

    /** A new call replaces whatever is still playing. */
    fun call(voiceUrl: String?, byName: Boolean) {
        release()
        player = MediaPlayer.create(context, R.raw.bell)?.apply {
            setOnCompletionListener { if (byName && voiceUrl != null) playVoice(voiceUrl) else this@CallAudio.release() }
            start()
        }
    }

    private fun playVoice(url: String) {
        release()
        player = MediaPlayer().apply {
            setOnPreparedListener { it.start() }
            setOnCompletionListener { this@CallAudio.release() }
            setDataSource(url)
            prepareAsync()
        }
    }

    fun release() {
        player?.release()
        player = null
    }
}
