/*
 * Drives two playback paths: "tv" items play in a locally built ExoPlayer whose PlayerView sits in
 * an overlay frame, while other kinds go through the MediaHolder's session controller. play writes
 * the chosen item into b_2's fields and saves it under "last" in shared preferences, then
 * refreshes the overlay, calls the listener and starts a one-second ticker. skip, togglePlayback
 * and stop read the same b_2 fields back, so they act on whatever play last recorded. updateLayout
 * decides from the player, the flags and bounds whether the overlay is hidden, placed at bounds or
 * full screen. onRadioReady must run once the controller connects, so a radio choice made before
 * then still plays.
 */
package app.bridge

import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.b_2
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.media.MediaHolder
import com.mo.client.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * The overlay frame is added to layout at construction with zero size, and listener is called
 * after each state change and on every ticker tick.
 */
@OptIn(UnstableApi::class)
class MediaController2(@JvmField val activity: MainActivity, layout: FrameLayout, @JvmField val listener: () -> Unit){
    /**
     * Declared before title, because title's initializer reads it through loadLast and Kotlin
     * property initializers run in order.
     */
    @JvmField val prefs = activity.getSharedPreferences("mo_media", Context.MODE_PRIVATE)

    /** Holds the media session controller used for non-TV playback. */
    val mediaHolder = MediaHolder(activity)

    /** The title of the last (or current) channel or item. */
    var title = loadLast()?.optString("title") ?: ""

    @JvmField
    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val codecSelector = CodecSelector(this)
    /**
     * One of the conditions updateLayout needs to show the picture; play sets it back to true for
     * each TV item.
     */
    @JvmField
    var active = true
    /**
     * Left, top, width and height in pixels, used only when not full screen; with this null and
     * fullScreen off, the picture is hidden.
     */
    @JvmField
    var bounds: IntArray? = null
    var player: ExoPlayer? = null
    /**
     * The built-in controls are off, so a tap reaches the container and toggles full screen
     * instead.
     */
    private val playerView = PlayerView(activity).apply {
        useController = false
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        setBackgroundColor(Color.BLACK)
    }
    @JvmField
    val contentFrame = playerView.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)
    /**
     * Once this reaches 2, play sets wide to true for the next TV item.
     */
    @JvmField
    var retries = 0
    /**
     * It starts hidden and zero-sized, and updateLayout later casts its params to
     * FrameLayout.LayoutParams, which works because it was added with that type.
     */
    private val fullscreenContainer = FrameLayout(activity).apply {
        addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        visibility = View.GONE
        isClickable = true
        setOnClickListener { toggleFullScreen() }
        contentDescription = "Live TV picture. Tap to switch full screen on or off."
    }.also { layout.addView(it, FrameLayout.LayoutParams(0, 0)) }
    var fullScreen = false
    @JvmField
    var visible = false
    @JvmField
    var wide = false

    // Lazy lists
    @JvmField val radioChannels = lazy(PlaylistLoader<List<ChannelItem>>(this, 1))
    @JvmField
    val radioListener = PlayerEventListener(this, "radio")
    @JvmField val radioPlaylist = lazy(PlaylistLoader<String>(this, 3))
    /**
     * Each list loads on the first read of value; skip reads tvChannels for "tv" and radioChannels
     * for any other kind.
     */
    @JvmField val tvChannels = lazy(PlaylistLoader<List<ChannelItem>>(this, 0))
    /**
     * It is attached only when the ExoPlayer is built, and removed again in release.
     */
    private val tvListener = PlayerEventListener(this, "tv")
    @JvmField val tvPlaylist = lazy(PlaylistLoader<String>(this, 2))

    /** While something plays, pushes the state every second. */
    val positionTicker = Ticker()

    /** Returns the last saved item from the shared preferences as a JSON object. */
    private fun loadLast(): JSONObject?{
        val text = prefs.getString("last", null) ?: return null
        // Malformed saved JSON gives null instead of throwing.
        return runCatching { JSONObject(text) }.getOrNull()
    }

    /** Starts playing the specified item and saves it as the last one. */
    fun play(kind: String, url: String, title: String, sub: String){
        // Nothing to play without a URL
        if(url.isBlank()) return

        // Start new playback
        b_2.a = kind
        b_2.b = url
        b_2.c = title
        b_2.d = sub
        // Stops the radio controller and drops any queued radio item, so both paths never play at
        // once.
        if(kind == "tv"){
            mediaHolder.pendingPlay = null
            mediaHolder.controller?.stop()
            active = true
            // For example, retries of 1 gives false and retries of 2 gives true.
            wide = retries >= 2
            val rendererFactory = DefaultRenderersFactory(activity)
                .setEnableDecoderFallback(true)
                .setMediaCodecSelector(codecSelector)
            // The player is reused when it exists, so the listeners and the view binding are
            // attached only once; each call then just swaps the media item.
            player = (player ?: ExoPlayer.Builder(activity, rendererFactory)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .build().apply {
                    addAnalyticsListener(DecoderLogListener())
                    addListener(tvListener)
                    playerView.player = this
                }).apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                play()
            }
        }
        else{
            // Non-TV items release the TV player; while the controller is not yet connected, the
            // item waits for onRadioReady.
            release()
            if(mediaHolder.controller == null) mediaHolder.pendingPlay = Triple(url, title, sub)
            else mediaHolder.play(url, title, sub)
        }
        // Saved on both paths, so togglePlayback can resume it when nothing is current.
        prefs.edit()
            .putString("last", JSONObject()
                .put("kind", kind)
                .put("url", url)
                .put("title", title)
                .put("sub", sub)
                .toString())
            .apply()
        this.title = title
        // Runs after the player is set, so the picture can appear; the ticker is restarted rather
        // than stacked.
        updateLayout()
        listener()
        positionTicker.start()
    }

    /** Immediately stops and releases the player. */
    fun release(){
        player?.run {
            removeListener(tvListener)
            release()
        }
        // Nulling the player makes updateLayout hide the overlay.
        player = null
        playerView.player = null
        updateLayout()
    }

    /** Plays the item `step` places away from the current one in the list of the current kind. */
    fun skip(step: Int){
        val kind = b_2.a ?: return
        val list = when(kind){
            "tv" -> tvChannels.value
            else -> radioChannels.value
        }
        // Reading value triggers the load, and an empty list means nothing to skip to.
        if (list.isEmpty()) return
        // If the current URL is not in the list, this falls back to index 0 whatever the step is.
        // With 5 items at index 4 and step 1, (4+1)%5 gives 0.
        val at = list.indexOfFirst { it.url == b_2.b }.takeIf { it >= 0 }
            ?.let { (it + step) % list.size } ?: 0
        // Kotlin's % can be negative, so the size is added first: index 0 with step -1 gives -1,
        // then (-1+5)%5 = 4.
        val next = list[(at + list.size) % list.size]
        val name = next.name
        val sub = next.subtitle
        val url = next.url
        play(kind, url, name, sub)
    }

    /** Stops all playback and clears the current item. */
    fun stop(){
        release()
        mediaHolder.pendingPlay = null
        mediaHolder.controller?.stop()
        // With the kind cleared, the ticker stops after one more tick and togglePlayback falls
        // back to the saved item.
        b_2.a = null
        b_2.b = ""
        b_2.c = ""
        b_2.d = ""
        listener()
    }

    /** Shows the TV picture at the given bounds or full screen, or hides it when it can't be shown. */
    fun updateLayout(){
        val currentPlayer = player
        val currentBounds = bounds
        // The picture shows only with a player that has no error, visible and active set, and
        // either full screen or bounds.
        val show = currentPlayer != null && visible && active && currentPlayer.playerError == null && (fullScreen || currentBounds != null)
        if(!show){
            // Hiding resets full screen, so the next showing starts at bounds.
            fullScreen = false
        }
        else{
            val layout = fullscreenContainer.layoutParams as FrameLayout.LayoutParams
            if(!fullScreen && currentBounds != null){
                layout.leftMargin = currentBounds[0]
                layout.topMargin = currentBounds[1]
                layout.width = currentBounds[2]
                layout.height = currentBounds[3]
            }
            else{
                // Full screen, or no bounds, fills the parent with zero margins.
                layout.width = FrameLayout.LayoutParams.MATCH_PARENT
                layout.height = FrameLayout.LayoutParams.MATCH_PARENT
                layout.leftMargin = 0
                layout.topMargin = 0
            }
            // Reassigning the params makes the view lay out again with the new size.
            fullscreenContainer.layoutParams = layout
        }
        fullscreenContainer.visibility = if(show) View.VISIBLE else View.GONE
    }

    /** Pauses the current playback, or (re)starts it; with nothing current, resumes the last saved item. */
    fun togglePlayback(){
        val kind = b_2.a
        if(kind == null){
            val last = loadLast() ?: return
            play(last.optString("kind"), last.optString("url"), last.optString("title"), last.optString("sub"))
            return
        }
        // A kind other than "tv" or "radio", or a missing player or controller, does nothing.
        val targetPlayer = when(kind){
            "tv" -> player
            "radio" -> mediaHolder.controller
            else -> null
        } ?: return
        // An errored, idle, ended or paused player restarts from its default position; only an
        // active one is paused.
        if(targetPlayer.playerError != null || targetPlayer.playbackState == Player.STATE_IDLE
            || targetPlayer.playbackState == Player.STATE_ENDED || !targetPlayer.playWhenReady) {
            targetPlayer.seekToDefaultPosition()
            targetPlayer.prepare()
            targetPlayer.play()
            return
        }
        targetPlayer.pause()
    }

    fun toggleFullScreen(){
        // Works only while the picture is shown, so full screen cannot be set on a hidden overlay.
        if(fullscreenContainer.visibility != View.VISIBLE) return
        fullScreen = !fullScreen
        updateLayout()
        listener()
    }

    /** The radio controller has connected: attach to it and play what was chosen before. */
    fun onRadioReady(){
        val controller = mediaHolder.controller ?: return
        PlaylistLoader<Any>(this, 1).invoke(controller)
        mediaHolder.listener = radioListener
        // Plays the item play queued while the controller was still null, and clears it so it
        // plays only once.
        mediaHolder.pendingPlay?.let { (url, title, sub) ->
            mediaHolder.pendingPlay = null
            mediaHolder.play(url, title, sub)
        }
    }

    /**
     * Posts to the main looper, so the listener runs on the UI thread.
     */
    inner class Ticker : Runnable {
        private val handler = Handler(Looper.getMainLooper())

        override fun run(){
            listener()
            // Reschedules only while b_2.a is set, so stop ends the loop after one last update.
            if (b_2.a != null) handler.postDelayed(this, 1000)
        }

        fun start(){
            // Removing pending posts first keeps a repeated start from running two chains at twice
            // the rate.
            stop()
            handler.postDelayed(this, 1000)
        }

        fun stop() = handler.removeCallbacks(this)
    }

    /**
     * retryCodes lists decoder failures, and encodeChannels writes each item with the short keys
     * "n", "s" and "u".
     */
    companion object{
        /** Decoder-related playback error codes. */
        @JvmField
        val retryCodes = setOf(
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES)

        /** Serializes a list of channel items to a JSON string. */
        @JvmStatic
        fun encodeChannels(list: List<ChannelItem>) = JSONArray().run {
            list.forEach {
                put(JSONObject()
                    .put("n", it.name)
                    .put("s", it.subtitle)
                    .put("u", it.url))
            }
            toString()
        }
    }
}
