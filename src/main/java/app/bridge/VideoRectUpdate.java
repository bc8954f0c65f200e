/*
 * Applies the video area the page reports to the media controller on the UI thread, converting the
 * four page values to integers first.
 */
package app.bridge;

import com.mo.client.ui.MainActivity;

import lang.Preconditions;
import math.NumberConverter;

public final class VideoRectUpdate implements Runnable {
    public final MainActivity activity;
    public final double left;
    public final double top;
    public final double width;
    public final double height;

    public VideoRectUpdate(MainActivity activity, double left, double top, double width, double height) {
        this.activity = activity;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        MediaController2 playerController = this.activity.media;
        if (playerController == null) {
            Preconditions.fail("media");
            throw null;
        }
        int i = NumberConverter.toInt(this.left);
        int i2 = NumberConverter.toInt(this.top);
        int i3 = NumberConverter.toInt(this.width);
        int i4 = NumberConverter.toInt(this.height);
        // A zero or negative width or height returns early and leaves the previous bounds and
        // layout untouched.
        if (i3 <= 0 || i4 <= 0) {
            return;
        }
        // The array order is left, top, width, height; updateLayout is called after the store so
        // it reads the new array.
        playerController.bounds = new int[]{i, i2, i3, i4};
        playerController.updateLayout();
    }
}
