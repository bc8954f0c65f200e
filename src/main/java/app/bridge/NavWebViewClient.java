/*
 * Connects WebView page events to the activity: a finished load is handed to the activity's
 * navigateTo, and a started load of any page other than Media.html clears the media player's
 * visible flag.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mo.client.ui.MainActivity;

import lang.Preconditions;

/** Reports finished pages to the activity and hides the player when a page other than the media page starts. */
public final class NavWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public NavWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Preconditions.checkParameter("view", view);
        Preconditions.checkParameter("url", url);
        this.activity.navigateTo(url);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Preconditions.checkParameter("view", view);
        Preconditions.checkParameter("url", url);
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        // The page name comes from MainActivity.pageNameOf, so a load whose name is Media.html
        // keeps the player's state as it is.
        if (!mainActivity.pageNameOf(url).equals("Media.html")) {
            MediaController2 playerController = mainActivity.media;
            if (playerController == null) {
                Preconditions.fail("media");
                throw null;
            }
            // The visible flag is cleared first and updateLayout then applies it.
            playerController.visible = false;
            playerController.updateLayout();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        Preconditions.checkParameter("view", view);
        Preconditions.checkParameter("url", url);
        // Returning false lets the WebView load every URL itself.
        return false;
    }
}
