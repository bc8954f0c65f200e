/*
 * Carries one string from the page bridge to the activity and acts on it on the UI thread. The
 * kind field, fixed by which constructor built the task, picks the path: kind 0 passes the string
 * to the activity's input handler, and kind 1 treats it as a command name. Commands toggle or stop
 * the adhan player or drive the activity's media controller. JsBridge.action builds the kind 1
 * form and posts it with runOnUiThread, so run executes on the main thread.
 */
package app.bridge;

import com.mo.client.ui.MainActivity;

import java.util.Locale;

import lang.Preconditions;
import media.AdhanPlayer;
import text.StringUtils;

/** Runs either an input string on the activity or a named page action, on the UI thread. */
public final class JsCommandTask implements Runnable {

    /**
     * Set to 0 by the two-argument constructor and to 1 by the three-argument one; run treats any
     * value other than 0 as a command.
     */
    public final int kind;
    public final MainActivity activity;
    public final String arg;

    public JsCommandTask(MainActivity activity, String arg) {
        this.kind = 0;
        this.activity = activity;
        this.arg = arg;
    }

    public JsCommandTask(String arg, JsBridge bridge, MainActivity activity) {
        this.kind = 1;
        this.arg = arg;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String text = this.arg;
        switch (kind) {
            case 0:
                mainActivity.openMediaSearch(text);
                return;
            default:
                // Trimming and lowercasing with Locale.ROOT makes the match independent of
                // spacing, letter case and device language, so " Media-Next " becomes
                // "media-next".
                String command = StringUtils.trim(text).toString().toLowerCase(Locale.ROOT);
                Preconditions.checkExpression("toLowerCase(...)", command);

                switch (command) {
                    case "adhan":
                        // A non-null player means the adhan is playing, so the same command stops
                        // it; otherwise it starts it.
                        if (AdhanPlayer.player != null) {
                            AdhanPlayer.stop();
                        } else {
                            // A failure to start the adhan is ignored.
                            try {
                                AdhanPlayer.start(mainActivity);
                            } catch (Throwable ignored) {
                            }
                        }
                        break;
                    case "adhan-stop":
                        AdhanPlayer.stop();
                        break;
                    case "media-toggle":
                        MediaController2 playerController = mainActivity.media;
                        // Every media command needs the controller; with none, Preconditions.fail
                        // is called and throw null ends the task with an exception instead of
                        // skipping the command.
                        if (playerController == null) { Preconditions.fail("media"); throw null; }
                        playerController.togglePlayback();
                        break;
                    case "video-fullscreen":
                        MediaController2 playerController2 = mainActivity.media;
                        if (playerController2 == null) { Preconditions.fail("media"); throw null; }
                        playerController2.toggleFullScreen();
                        break;
                    case "media-next":
                        MediaController2 playerController3 = mainActivity.media;
                        if (playerController3 == null) { Preconditions.fail("media"); throw null; }
                        // Steps one item forward; media-prev passes -1 to step back.
                        playerController3.skip(1);
                        break;
                    case "media-prev":
                        MediaController2 playerController4 = mainActivity.media;
                        if (playerController4 == null) { Preconditions.fail("media"); throw null; }
                        playerController4.skip(-1);
                        break;
                    case "media-stop":
                        MediaController2 playerController5 = mainActivity.media;
                        if (playerController5 == null) { Preconditions.fail("media"); throw null; }
                        playerController5.stop();
                        break;
                    // Unknown command names are ignored.
                    default:
                }
                return;
        }
    }
}
