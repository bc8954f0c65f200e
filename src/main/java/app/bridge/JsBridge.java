/*
 * Exposes the methods the pages' JavaScript calls, each marked @JavascriptInterface. WebView
 * invokes them on its own bridge thread, not the main thread. For that reason, calls that change
 * views or playback are wrapped in tasks and posted with runOnUiThread, while reads of
 * preferences, playlists and audio levels run directly. State is reached through the activity's
 * media controller, remote-control object and fields, and structured results go back as JSON text.
 */
package app.bridge;

import android.media.AudioManager;
import android.webkit.JavascriptInterface;

import com.mo.client.ui.MainActivity;

import collections.CollectionUtils;
import collections.SetDefaults;
import concurrent.BackgroundThread;
import fi.iki.elonen.NanoHTTPD;
import kotlin.ranges.RangesKt;
import lang.Preconditions;
import math.NumberConverter;
import report.HealthLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The {@code @JavascriptInterface} object that the pages' JavaScript calls into. */
public final class JsBridge {
    public final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void action(String name) {
        Preconditions.checkParameter("name", name);
        // Only the raw name is passed on; trimming, lowercasing and matching happen in
        // JsCommandTask on the UI thread.
        this.activity.runOnUiThread(new JsCommandTask(name, this, this.activity));
    }

    @JavascriptInterface
    public final String channels() {
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        return (String) playerController.tvPlaylist.getValue();
    }

    @JavascriptInterface
    public final String favs() {
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        // A missing preference yields SetDefaults.EMPTY; the set becomes a JSON array such as
        // ["a","b"] in the set's iteration order, which is not sorted.
        Set<String> stringSet = playerController.prefs.getStringSet("favs", SetDefaults.EMPTY);
        Preconditions.checkNotNull(stringSet);
        List list = CollectionUtils.toList(stringSet);
        String string = new JSONArray(list).toString();
        Preconditions.checkExpression("toString(...)", string);
        return string;
    }

    @JavascriptInterface
    public final String location() throws JSONException {
        GeoPoint geo = this.activity.currentLocation();
        // Returns text such as {"lat":21.4,"lng":39.8} built from the activity's current location.
        String string = new JSONObject().put("lat", geo.latitude).put("lng", geo.longitude).toString();
        Preconditions.checkExpression("toString(...)", string);
        return string;
    }

    /** Writes a page message to the health log as a warning, tagged with the current page. */
    @JavascriptInterface
    public final void logJs(String text) {
        Preconditions.checkParameter("msg", text);
        // The message is prefixed with the activity's currentPage, so "x" logged on a page named P
        // becomes "P: x".
        HealthLog.INSTANCE.log("warn", "js", this.activity.currentPage + ": " + text);
    }

    @JavascriptInterface
    public final String mediaState() {
        // Returns the stored string as is, read on the bridge thread without posting to the UI
        // thread.
        return this.activity.mediaState;
    }

    @JavascriptInterface
    public final void openDiag() {
        // Posts an ActionRunnable built with 7 to the UI thread; updateNow posts one built with 6.
        this.activity.runOnUiThread(new ActionRunnable(this.activity, 7));
    }

    @JavascriptInterface
    public final void play(String kind, String url, String title, String sub) {
        Preconditions.checkParameter("kind", kind);
        Preconditions.checkParameter("url", url);
        Preconditions.checkParameter("title", title);
        Preconditions.checkParameter("sub", sub);
        // All four strings must be non-null before the playback task, built from the activity and
        // the four values, is posted to the UI thread.
        this.activity.runOnUiThread(() -> this.activity.media.play(kind, url, title, sub));
    }

    /** Runs a remote-control command (toggle, reset, visit, autostart) and returns the remote's state. */
    @JavascriptInterface
    public final String remoteDo(String s) {
        Preconditions.checkParameter("what", s);
        RemoteControl remoteControl;
        switch (s) {
            case "toggle":
                remoteControl = this.activity.remote;
                if (remoteControl == null) { Preconditions.fail("remote"); throw null; }
                // Locking the remote object serializes this read and change of the server state
                // with other code that locks the same object.
                synchronized (remoteControl) {
                    // A running server is stopped, dropped and its clients cleared, and restarting
                    // is set so a later visit does not start it again; with no server, both flags
                    // flip and startServer is called.
                    if (remoteControl.server != null) {
                        remoteControl.restarting = true;
                        remoteControl.autostart = false;
                        NanoHTTPD nanoHTTPD = remoteControl.server;
                        if (nanoHTTPD != null) nanoHTTPD.stop();
                        remoteControl.server = null;
                        remoteControl.clients.clear();
                    } else {
                        remoteControl.restarting = false;
                        remoteControl.autostart = true;
                        remoteControl.startServer();
                    }
                }
                break;
            case "reset":
                remoteControl = this.activity.remote;
                if (remoteControl == null) { Preconditions.fail("remote"); throw null; }
                synchronized (remoteControl) {
                    // A new access key replaces the old one and the client list is emptied.
                    remoteControl.accessKey = remoteControl.generateAccessKey();
                    remoteControl.clients.clear();
                }
                break;
            case "visit":
                remoteControl = this.activity.remote;
                if (remoteControl == null) { Preconditions.fail("remote"); throw null; }
                synchronized (remoteControl) {
                    // After toggle has stopped the server, restarting stays true, so visits leave
                    // it off until toggle starts it again.
                    if (!remoteControl.restarting) {
                        remoteControl.autostart = true;
                        remoteControl.startServer();
                    }
                }
                break;
            case "autostart":
                remoteControl = this.activity.remote;
                if (remoteControl == null) { Preconditions.fail("remote"); throw null; }
                // Flips the stored autostart preference; false is assumed when it was never set,
                // so the first call stores true.
                boolean autostart = !remoteControl.prefs.getBoolean("autostart", false);
                synchronized (remoteControl) {
                    remoteControl.prefs.edit().putBoolean("autostart", autostart).apply();
                }
                break;
        }
        // Every command, and any unknown one, ends here, so the page gets the remote's status
        // after the change.
        RemoteControl remoteControl2 = this.activity.remote;
        if (remoteControl2 == null) { Preconditions.fail("remote"); throw null; }
        String string = remoteControl2.buildStatus().toString();
        Preconditions.checkExpression("toString(...)", string);
        return string;
    }

    @JavascriptInterface
    public final String remoteState() {
        RemoteControl remoteControl = this.activity.remote;
        if (remoteControl == null) {
            Preconditions.fail("remote");
            throw null;
        }
        String string = remoteControl.buildStatus().toString();
        Preconditions.checkExpression("toString(...)", string);
        return string;
    }

    @JavascriptInterface
    public final Thread sendDiagNow() {
        // The diagnostics work runs on a new BackgroundThread so the bridge call returns at once;
        // the started thread is the return value.
        Thread backgroundThread = new BackgroundThread(new ActivityTask(this, this.activity));
        backgroundThread.start();
        return backgroundThread;
    }

    @JavascriptInterface
    public final void setFav(String link, boolean on) {
        Preconditions.checkParameter("url", link);
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        // The read-modify-write of the favourites set is done under the controller's lock so two
        // concurrent setFav calls cannot drop each other's change.
        synchronized (playerController) {
            Set stringSet = playerController.prefs.getStringSet("favs", SetDefaults.EMPTY);
            Preconditions.checkNotNull(stringSet);
            // The set from SharedPreferences is copied before editing because the returned
            // instance must not be modified; adding a present link or removing an absent one
            // changes nothing.
            HashSet setMutableSet = new HashSet<>(stringSet);
            if (on) setMutableSet.add(link); else setMutableSet.remove(link);
            playerController.prefs.edit().putStringSet("favs", setMutableSet).apply();
        }
    }

    @JavascriptInterface
    public final void setVolume(double frac) {
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        double volumeFraction = RangesKt.coerceAtLeast(frac, 0.0);
        AudioManager audioManager = playerController.audioManager;
        // Stream 3 is AudioManager.STREAM_MUSIC; a reported maximum below 1 is raised to 1.
        int streamMaxVolume = audioManager.getStreamMaxVolume(3);
        if (streamMaxVolume < 1) streamMaxVolume = 1;
        // Scales the fraction to a stream index, for example 0.5 with a maximum of 15 gives 7.5
        // before NumberConverter.toInt; flag 0 asks for no volume UI.
        audioManager.setStreamVolume(3, NumberConverter.toInt(volumeFraction * streamMaxVolume), 0);
    }

    @JavascriptInterface
    public final String stations() {
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        return (String) playerController.radioPlaylist.getValue();
    }

    @JavascriptInterface
    public final void updateLater() {
        // Only sets the activity's paused flag; nothing is posted or started here.
        this.activity.paused = true;
    }

    @JavascriptInterface
    public final void updateNow() {
        this.activity.runOnUiThread(new ActionRunnable(this.activity, 6));
    }

    @JavascriptInterface
    public final void videoRect(double left, double top, double width, double height) {
        this.activity.runOnUiThread(new VideoRectUpdate(this.activity, left, top, width, height));
    }

    @JavascriptInterface
    public final double volume() {
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        AudioManager audioManager = playerController.audioManager;
        double streamVolume = audioManager.getStreamVolume(3);
        int streamMaxVolume = audioManager.getStreamMaxVolume(3);
        // The floor of 1 keeps the division below defined when the stream reports no maximum.
        if (streamMaxVolume < 1) {
            streamMaxVolume = 1;
        }
        // The level is a double, so 9 of 15 returns 0.6 rather than integer 0.
        return streamVolume / streamMaxVolume;
    }
}
