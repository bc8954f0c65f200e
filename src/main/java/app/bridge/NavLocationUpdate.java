/*
 * Forwards one position fix to the navigation page's script, and only while Nav.html is the
 * activity's current page; on any other page the update is dropped.
 */
package app.bridge;

import android.webkit.WebView;

import com.mo.client.ui.MainActivity;

import lang.Preconditions;

/** Passes a location update to the navigation page while it is shown. */
public final class NavLocationUpdate implements Runnable {
    public final MainActivity activity;
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final float heading;

    public NavLocationUpdate(MainActivity activity, double latitude, double longitude,
            float accuracy, float heading) {
        this.activity = activity;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.heading = heading;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isCurrentPage("Nav.html")) {
            WebView webView = mainActivity.web;
            if (webView == null) {
                Preconditions.fail("web");
                throw null;
            }
            // Builds a call such as MoNav.onLocation(51.5,-0.12,8.0,90.0) from latitude,
            // longitude, accuracy and heading in that order; the window.MoNav&& guard skips it if
            // the page has not defined MoNav.
            webView.evaluateJavascript("window.MoNav&&MoNav.onLocation("
                    + this.latitude + "," + this.longitude + "," + this.accuracy + "," + this.heading + ");", null);
        }
    }
}
