/*
 * Plays the bundled adhan sound. player is non-null while it plays; onPlayStateChanged is called
 * on every start, stop and end.
 */
package media

import android.content.Context
import android.media.MediaPlayer
import com.mo.client.R

object AdhanPlayer {
    @JvmField var player: MediaPlayer? = null
    @JvmField var onPlayStateChanged: (() -> Unit)? = null

    @JvmStatic
    fun start(context: Context) {
        stop()
        val sound = MediaPlayer.create(context, R.raw.adhan) ?: throw IllegalStateException("adhan sound")
        sound.setOnCompletionListener { stop() }
        player = sound
        sound.start()
        onPlayStateChanged?.invoke()
    }

    @JvmStatic
    fun stop() {
        val sound = player
        player = null
        sound?.run { runCatching { stop() }; release() }
        onPlayStateChanged?.invoke()
    }
}
