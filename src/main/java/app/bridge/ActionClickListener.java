/*
 * Routes a click to one of two targets by kind, so the stored target must match the kind.
 */
package app.bridge;

import android.view.View;

import com.mo.client.ui.SplashActivity;

/**
 * Click listener shared by the media fullscreen toggle (kind 0) and the splash screen.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: ((MediaController2) target).toggleFullScreen(); break;
            // Any kind other than 0 takes this branch; a mismatched target throws
            // ClassCastException on click.
            default: ((SplashActivity) target).proceed(); break;
        }
    }
}
