/*
 * One media command from the phone remote, run on the UI thread: 0 toggle, 1 stop, 2 next,
 * 3 previous, 4 show the new volume on the page.
 */
package app.bridge;

import com.mo.client.ui.MainActivity;

public final class PlayerCommand implements Runnable {
    public final MainActivity activity;
    public final int code;

    public PlayerCommand(MainActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void run() {
        MediaController2 media = activity.media;
        switch (code) {
            case 0: media.togglePlayback(); break;
            case 1: media.stop(); break;
            case 2: media.skip(1); break;
            case 3: media.skip(-1); break;
            default: activity.pushVolume(); break;
        }
    }
}
