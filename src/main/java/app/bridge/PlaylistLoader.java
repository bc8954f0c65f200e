/*
 * Builds the lists of ChannelItem that MediaController2 shows, and also serves as the callback
 * that receives a MediaController. load() chooses its source by mode: an M3U asset, a JSON asset of
 * radio stations, or one of the owner's two stores. Every path ends in ChannelItem rows of title,
 * subtitle and URL. invoke() attaches the owner's radio listener and, when no session kind has
 * been recorded yet, writes the controller's current item into the static fields of
 * android.support.v4.media.session.b_2. PlayerEventListener reads the kind field from there to
 * decide whether it reacts at all.
 */
package app.bridge;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaController;

import iptv.M3uEntry;
import iptv.M3uParser;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import text.MatchGroups;
import text.RegexMatch;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import radio.RadioStation;

public final class PlaylistLoader<T> implements Function0<T>, Function1<Object, T> {
    /**
     * Selects the source load() reads: 0 the channels.m3u asset, 1 the stations.json asset, 2
     * primaryStore, and any other value secondaryStore.
     */
    public final int mode;
    public final MediaController2 owner;

    public PlaylistLoader(MediaController2 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final T invoke() {
        return (T) load();
    }

    public final Object load() {
        try {
            switch (this.mode) {
                case 0:
                    // Captures a three or four digit number followed by p or i inside parentheses,
                    // so "(1080p)" yields group "1080p". It is compiled once per call and reused
                    // for every entry.
                    Pattern qualityPattern = Pattern.compile("\\((\\d{3,4}[pi])\\)");
                    lang.Preconditions.checkExpression("compile(...)", qualityPattern);
                    // Captures the text inside each pair of square brackets, so "[HD]" gives "HD".
                    Regex tagRegex = new Regex("\\[([^\\]]+)]");
                    InputStream playlistStream = this.owner.activity.getAssets().open("iptv/channels.m3u");
                    List entries;
                    try {
                        // closeFinally receives the stream on both paths, with the throwable when
                        // parsing failed and null otherwise, and the failure is then rethrown.
                        lang.Preconditions.checkNotNull(playlistStream);
                        entries = M3uParser.parse(playlistStream);
                    } catch (Throwable e) {
                        io.CloseableUtils.closeFinally(playlistStream, e);
                        throw e;
                    }
                    io.CloseableUtils.closeFinally(playlistStream, null);
                    ArrayList playable = new ArrayList();
                    for (Object item : entries) {
                        M3uEntry entry = (M3uEntry) item;
                        String path = kotlin.text.StringsKt.substringBefore(entry.url, '?', entry.url);
                        // Entries whose path ends in .mpd are skipped
                        if (!path.regionMatches(true, path.length() - 4, ".mpd", 0, 4)) {
                            playable.add(entry);
                        }
                    }
                    // One ChannelItem is added per kept entry, in playlist order.
                    ArrayList channels = new ArrayList(playable.size());
                    Iterator playableIterator = playable.iterator();
                    while (playableIterator.hasNext()) {
                        M3uEntry entry = (M3uEntry) playableIterator.next();
                        String name = entry.name;
                        Pattern qualitySuffix = Pattern.compile("\\s*\\(\\d{3,4}[pi]\\)");
                        lang.Preconditions.checkExpression("compile(...)", qualitySuffix);
                        lang.Preconditions.checkParameter("input", name);
                        // Quality and bracket suffixes are removed together with their leading
                        // spaces, so "News (1080p) [HD]" becomes "News" before it is trimmed.
                        String withoutQuality = qualitySuffix.matcher(name).replaceAll("");
                        lang.Preconditions.checkExpression("replaceAll(...)", withoutQuality);
                        Pattern tagSuffix = Pattern.compile("\\s*\\[[^\\]]+]");
                        lang.Preconditions.checkExpression("compile(...)", tagSuffix);
                        String withoutTags = tagSuffix.matcher(withoutQuality).replaceAll("");
                        lang.Preconditions.checkExpression("replaceAll(...)", withoutTags);
                        String title = text.StringUtils.trim(withoutTags).toString();
                        // If stripping leaves nothing, as for a name that is only "[HD]", the raw
                        // name is used so the title is never empty.
                        if (title.length() == 0) {
                            title = entry.name;
                        }
                        // The group text is split on ';', and only the blank parts are
                        // dropped.
                        Iterable groupParts = kotlin.text.StringsKt.split(entry.group, new char[]{';'}, false, 0);
                        ArrayList groups = new ArrayList();
                        for (Object group : groupParts) {
                            if (!kotlin.text.StringsKt.isBlank((String) group)) {
                                groups.add(group);
                            }
                        }
                        lang.Preconditions.checkParameter("input", entry.name);
                        Matcher qualityMatcher = qualityPattern.matcher(entry.name);
                        lang.Preconditions.checkExpression("matcher(...)", qualityMatcher);
                        RegexMatch qualityMatch = RegexMatch.find(qualityMatcher, 0, entry.name);
                        // Only the first quality match is used. For "City (720p) [HD]" the quality
                        // is "720p", and it follows the groups in labels.
                        String quality = qualityMatch != null ? (String) ((MatchGroups) qualityMatch.groupValues()).get(1) : null;
                        List labels = CollectionsKt.plus(groups, quality != null ? Collections.singletonList(quality) : Collections.emptyList());
                        if (!(entry.name.length() >= 0)) {
                            throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + entry.name.length());
                        }
                        // Every [tag] in the channel name becomes part of the subtitle
                        Sequence tags = tagRegex.findAll(entry.name, 0);
                        // Parts are the labels followed by every bracket tag in name order. A name
                        // "City (720p) [HD]" in group "News" gives the parts News, 720p and HD.
                        ArrayList parts = new ArrayList(labels.size() + 10);
                        parts.addAll(labels);
                        Iterator tagIterator = tags.iterator();
                        while (tagIterator.hasNext()) {
                            MatchResult tag = (MatchResult) tagIterator.next();
                            lang.Preconditions.checkParameter("it", tag);
                            parts.add(tag.getGroupValues().get(1));
                        }
                        // The parts are joined with " · " as separator to make the subtitle.
                        String subtitle = String.join(" · ", parts);
                        String url = entry.url;
                        channels.add(new ChannelItem(title, subtitle, url));
                    }
                    return channels;
                case 1:
                    // The whole station file is read as text with charset text.Charsets.UTF_8 and then closed
                    // through closeFinally, the same way as the playlist.
                    InputStream stationsStream = this.owner.activity.getAssets().open("radio/stations.json");
                    lang.Preconditions.checkExpression("open(...)", stationsStream);
                    Charset charset = text.Charsets.UTF_8;
                    InputStreamReader inputStreamReader = new InputStreamReader(stationsStream, charset);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String json;
                    try {
                        json = kotlin.io.TextStreamsKt.readText(bufferedReader);
                    } catch (Throwable e) {
                        io.CloseableUtils.closeFinally(bufferedReader, e);
                        throw e;
                    }
                    io.CloseableUtils.closeFinally(bufferedReader, null);
                    JSONArray stationArray = new JSONArray(json);
                    ArrayList parsedStations = new ArrayList(stationArray.length());
                    int length = stationArray.length();
                    for (int index = 0; index < length; index++) {
                        // getJSONObject throws for an element that is not an object, and load()
                        // rethrows that, so one bad element fails the whole list.
                        JSONObject stationObject = stationArray.getJSONObject(index);
                        // optString returns "" for a missing url, so stations without a usable URL
                        // are skipped by the isBlank test.
                        String stationUrl = stationObject.optString("url");
                        lang.Preconditions.checkNotNull(stationUrl);
                        if (!kotlin.text.StringsKt.isBlank(stationUrl)) {
                            // A missing name becomes "?", and a missing country, iso or genre
                            // becomes "".
                            String stationName = stationObject.optString("name", "?");
                            lang.Preconditions.checkExpression("optString(...)", stationName);
                            String country = stationObject.optString("country", "");
                            lang.Preconditions.checkExpression("optString(...)", country);
                            String iso = stationObject.optString("iso", "");
                            lang.Preconditions.checkExpression("optString(...)", iso);
                            String genre = stationObject.optString("genre", "");
                            lang.Preconditions.checkExpression("optString(...)", genre);
                            parsedStations.add(new RadioStation(stationName, stationUrl, country, iso, genre));
                        }
                    }
                    ArrayList stationItems = new ArrayList(parsedStations.size());
                    Iterator stationIterator = parsedStations.iterator();
                    while (stationIterator.hasNext()) {
                        RadioStation radioStation = (RadioStation) stationIterator.next();
                        String displayName = radioStation.name;
                        // The subtitle lists the genre, then the country, without the ones isBlank
                        // rejects. Genre "Jazz" with country "" gives "Jazz". The iso value is
                        // never shown.
                        Iterable details = java.util.Arrays.asList(new String[]{radioStation.genre, radioStation.country});
                        ArrayList shownDetails = new ArrayList();
                        Iterator detailIterator = details.iterator();
                        while (detailIterator.hasNext()) {
                            Object detail = detailIterator.next();
                            if (!kotlin.text.StringsKt.isBlank((String) detail)) {
                                shownDetails.add(detail);
                            }
                        }
                        String stationSubtitle = String.join(" · ", shownDetails);
                        String streamUrl = radioStation.url;
                        stationItems.add(new ChannelItem(displayName, stationSubtitle, streamUrl));
                    }
                    return stationItems;
                case 2:
                    // Modes 2 and above do no parsing; they convert whatever list the owner's
                    // store returns.
                    return MediaController2.encodeChannels((List) this.owner.tvChannels.getValue());
                default:
                    return MediaController2.encodeChannels((List) this.owner.radioChannels.getValue());
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public final T invoke(Object argument) {
        MediaItem.LocalConfiguration localConfiguration;
        Uri mediaUri;
        MediaController mediaController = (MediaController) argument;
        lang.Preconditions.checkParameter("c", mediaController);
        MediaController2 playerController = this.owner;
        // The listener is registered before the controller's state is read, so later radio events
        // reach it.
        mediaController.addListener(playerController.radioListener);
        // Records what the session is already playing when nothing has been recorded yet
        if (android.support.v4.media.session.b_2.a == null && mediaController.getMediaItemCount() > 0 && mediaController.getPlaybackState() != 1) {
            MediaItem mediaItem = mediaController.getCurrentMediaItem();
            // Falls back to "" when there is no current item, no local configuration or no URI.
            String uriText = (mediaItem == null || (localConfiguration = mediaItem.localConfiguration) == null || (mediaUri = localConfiguration.uri) == null) ? null : mediaUri.toString();
            if (uriText == null) {
                uriText = "";
            }
            MediaMetadata titleMetadata = mediaController.getMediaMetadata();
            CharSequence titleText = titleMetadata.title;
            String title = titleText != null ? titleText.toString() : null;
            if (title == null) {
                title = "";
            }
            MediaMetadata artistMetadata = mediaController.getMediaMetadata();
            CharSequence artistText = artistMetadata.artist;
            String artistName = artistText != null ? artistText.toString() : null;
            String artist = artistName != null ? artistName : "";
            // Setting the kind to "radio" makes PlayerEventListener instances of kind "radio"
            // start handling events and makes the "tv" ones ignore them.
            android.support.v4.media.session.b_2.a = "radio";
            android.support.v4.media.session.b_2.b = uriText;
            android.support.v4.media.session.b_2.c = title;
            android.support.v4.media.session.b_2.d = artist;
        }
        // The owner's listener is notified whether or not anything was recorded.
        playerController.listener.invoke();
        return (T) kotlin.Unit.INSTANCE;
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the throwable leaves as is. The
        // RuntimeException return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
