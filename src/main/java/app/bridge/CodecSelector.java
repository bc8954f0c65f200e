/*
 * Supplies decoders to the media3 player from MediaCodecUtil's default list. The order changes
 * only for video types while media.wide is true; other types, and every type when the flag is
 * false, get the list unchanged.
 */
package app.bridge;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CodecSelector implements MediaCodecSelector {
    public final MediaController2 media;

    public CodecSelector(MediaController2 media) {
        this.media = media;
    }

    @Override
    public final List getDecoderInfos(String mime, boolean secure, boolean tunnel) throws MediaCodecUtil.DecoderQueryException {
        lang.Preconditions.checkParameter("mime", mime);
        // Lookup failures propagate to the player as DecoderQueryException.
        List<MediaCodecInfo> base = MediaCodecUtil.getDecoderInfos(mime, secure, tunnel);
        lang.Preconditions.checkExpression("getDecoderInfos(...)", base);
        // Video decoders are re-sorted when the flag is set.
        if (media.wide && MimeTypes.isVideo(mime)) {
            return CollectionsKt.sortedWith(base, (a, b) -> Boolean.compare(b.softwareOnly, a.softwareOnly));
        }
        return base;
    }
}
