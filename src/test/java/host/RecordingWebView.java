/*
 * Replaces WebView's shadow so that every load, script evaluation and back step is appended, in
 * order, to one static list. AppHarness reads that list to fire page callbacks and print lines.
 */
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's WebView: keeps every URL loaded and script evaluated, in order ("LOAD url", "JS script"). */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /**
     * The list is copy-on-write, so the harness can iterate it while another thread adds without
     * failing.
     */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // The superclass call comes first, so the shadow's URL state is updated before the event
        // is recorded.
        super.loadUrl(url);
        events.add("LOAD " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        events.add("JS " + script);
    }

    @Implementation
    @Override
    protected void goBack() {
        super.goBack();
        // After going back, getUrl is the page returned to. It is logged as a load, so the harness
        // fires that page's callbacks again.
        events.add("LOAD " + getUrl());
    }
}
