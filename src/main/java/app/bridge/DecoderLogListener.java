/*
 * Logs the name of each video decoder when it is initialised, under the same "MoMedia" tag that
 * PlayerEventListener uses. All other analytics callbacks keep their default behaviour.
 */
package app.bridge;

import android.util.Log;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

public final class DecoderLogListener implements AnalyticsListener {
    @Override // androidx.media3.exoplayer.analytics.AnalyticsListener
    public final void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName, long timestampMs, long durationMs) {
        lang.Preconditions.checkParameter("eventTime", eventTime);
        lang.Preconditions.checkParameter("decoderName", decoderName);
        Log.d("MoMedia", "video decoder ".concat(decoderName));
    }
}
