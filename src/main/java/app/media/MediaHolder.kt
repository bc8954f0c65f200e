/*
 * The radio side of the media page: holds the MediaController that MainActivity.onStart connects
 * to PlaybackService's session, and a play asked for before it connected (played once it does).
 */
package app.media

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import com.mo.client.ui.MainActivity

class MediaHolder(val activity: MainActivity) {
    var controllerFuture: ListenableFuture<MediaController>? = null
    var controller: MediaController? = null
    var listener: Player.Listener? = null
    var pendingPlay: Triple<String, String, String>? = null

    /** Plays the stream through the session; the url also travels as the item's id and request uri. */
    fun play(url: String, title: String, sub: String) {
        val player = controller ?: return
        val item = MediaItem.Builder()
            .setMediaId(url)
            .setUri(url)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(url)).build())
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).setArtist(sub).build())
            .build()
        player.setMediaItem(item)
        player.prepare()
        player.play()
    }
}
