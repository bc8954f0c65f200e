/*
 * Delivers one boolean to one of two receivers, chosen by kind. Kind 0 updates the activity's
 * adhan button, kind 1 reports the value to the loaded page's script. The target must have the type its kind expects, or the cast throws
 * a ClassCastException.
 */
package app.bridge;

import android.webkit.WebView;

import com.mo.client.ui.MainActivity;

import lang.Preconditions;

/** Hands a boolean result to the activity or to the page's diagnostics. */
public final class DiagResultTask implements Runnable {

    public final int kind;            // 0 = activity, 1 = page diagnostics
    public final Object target;
    public final boolean value;

    public DiagResultTask(int kind, Object target, boolean value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        Object owner = this.target;
        switch (kind) {
            case 0:
                ((MainActivity) owner).updateAdhanButton(value);
                return;
            case 1:
                WebView webView = ((MainActivity) owner).web;
                if (webView == null) { Preconditions.fail("web"); throw null; }
                // The window.MoDiag&& guard makes the call do nothing on pages that define no
                // MoDiag; the boolean is spliced in as true or false.
                webView.evaluateJavascript("window.MoDiag&&MoDiag.result(" + value + ");", null);
                return;
        }
    }
}
