/*
 * Connects the pages shown in MainActivity to native media, weather and link actions.
 * remoteStatus() builds a JSON status snapshot of what is playing and the music-stream volume.
 * fillWeather() turns a weather result, or its absence, into a script that fills Weather.html.
 * remoteCommand() takes a command name and a map of
 * string parameters, checks them and queues the work on the UI thread. All three work on the
 * MainActivity cast from field receiver, and every media path needs activity.media to be set
 * first.
 */
package app.bridge;

import android.media.AudioManager;
import android.net.Uri;

import com.mo.client.ui.MainActivity;

import dispatch.ActionRunnable;
import dispatch.DispatchTask;

import report.HealthLog;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebBridge {
    /** The MainActivity whose state the three methods read. */
    public final Object receiver;

    public Object remoteStatus() {
        try {
            MainActivity activity = (MainActivity) this.receiver;
            // The snapshot has the shape {ok:true, now:{…nowPlaying…}, volume:fraction}, and
            // volume is added last.
            JSONObject state = new JSONObject().put("ok", true).put("now", new JSONObject(activity.mediaState));
            MediaController2 mediaController = activity.media;
            // The status is never built without the media controller: a null controller ends the
            // call with an exception rather than returning a partial snapshot.
            if (mediaController == null) {
                lang.Preconditions.fail("media");
                throw null;
            }
            AudioManager audioManager = mediaController.audioManager;
            double current = audioManager.getStreamVolume(3);
            // The maximum is floored at 1 before dividing, so a device reporting 0 gives current/1
            // instead of a division by zero; for example, volume 7 of 15 yields about 0.467.
            int max = audioManager.getStreamMaxVolume(3);
            // Volume is reported as a fraction of the music stream's maximum.
            return state.put("volume", current / (max >= 1 ? max : 1));
        } catch (Throwable undeclared) {
            // JSON and cast failures leave this method with their original exception type, through
            // sneakyThrow.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Renders the weather page. data is a WeatherData or null, coords picks the place name, and ts
     * gives the update time in epoch milliseconds. The health entry is written before the page, so
     * it reflects this call even if building the script then fails.
     */
    public void fillWeather(Object data, GeoPoint coords, Long ts) {
        try {
            WeatherData weather = (WeatherData) data;
            long timestamp = ts.longValue();
            MainActivity activity = (MainActivity) this.receiver;
            HealthLog.INSTANCE.setHealth("weather", weather != null ? "ok" : "offline");
            String place = activity.resolvePlace(coords).name;
            String body;
            // With no data, every field shows a placeholder and the list script gets empty hourly
            // and daily arrays with the cloud icon, so every hourly and daily row ends up hidden.
            if (weather == null) {
                // The appended function maps an icon key to a stroke colour and SVG markup,
                // falling back to cloud for unknown keys. For each child of the hourly and daily
                // lists it fills text and icon from the matching array entry, or hides the row
                // when the array is shorter.
                body = activity.buildFillScript(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("whead", place.concat(" · OFFLINE · OPEN-METEO")), new kotlin.Pair("temp", "–"), new kotlin.Pair("cond", "No forecast yet"), new kotlin.Pair("feels", "CONNECT THE CAR TO THE INTERNET"), new kotlin.Pair("wind", "–"), new kotlin.Pair("windu", "KM/H"), new kotlin.Pair("humidity", "–"), new kotlin.Pair("uv", "–"), new kotlin.Pair("uvl", ""), new kotlin.Pair("vis", "–")})) + "(function(w){var C='<path d=\"M7 18a4 4 0 0 1 .6-7.96A5.5 5.5 0 0 1 18.5 11 3.5 3.5 0 0 1 19 18z\"/>';var IC={cloud:['#B5B9BE',C],sun:['#FFC24B','<circle cx=\"12\" cy=\"12\" r=\"4\"/><path d=\"M12 3v2M12 19v2M3 12h2M19 12h2\"/>'],moon:['#B5B9BE','<path d=\"M21 12.8A9 9 0 1 1 11.2 3a7 7 0 0 0 9.8 9.8z\"/>'],rain:['#4D96FF',C+'<path d=\"M9 20l-1 2M13 20l-1 2M17 20l-1 2\"/>'],partly:['#B5B9BE','<circle cx=\"8\" cy=\"8\" r=\"3.2\" stroke=\"#FFC24B\"/><path d=\"M8 2.5v1.5M8 12v1.5M2.5 8h1.5M12 8h1.5M4.2 4.2l1 1M10.8 10.8l1 1\" stroke=\"#FFC24B\"/>'+C]};function ic(s,k){var d=IC[k]||IC.cloud;if(!s)return;s.setAttribute('stroke',d[0]);s.innerHTML=d[1];}var h=document.querySelector('[data-list=\"hourly\"]');if(h)for(var i=0;i<h.children.length;i++){var c=h.children[i],x=w.hourly[i];if(!x){c.style.visibility='hidden';continue;}c.style.visibility='';c.children[0].textContent=x.t;ic(c.children[1],x.k);c.children[2].textContent=x.temp;}var d=document.querySelector('[data-list=\"daily\"]');if(d)for(var j=0;j<d.children.length;j++){var r=d.children[j],y=w.daily[j];if(!y){r.style.visibility='hidden';continue;}r.style.visibility='';r.children[0].textContent=y.d;ic(r.children[1],y.k);r.children[2].textContent=y.c;r.children[3].textContent=y.hi;r.children[4].textContent=y.lo;}ic(document.querySelector('[data-wx-icon]'),w.icon);})(" + new JSONObject().put("icon", "cloud").put("hourly", new JSONArray()).put("daily", new JSONArray()) + ");";
            } else {
                // HH:mm is formatted in the device's default time zone; for example, a fix at
                // 14:05 local time shows "UPDATED 14:05".
                String updated = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(timestamp));
                StringBuilder range = new StringBuilder();
                range.append("FEELS " + weather.feelsLike + "°");
                String high = weather.high;
                // The high/low part is appended only when both values are present. Feels 12, high
                // 15 and low 8 give "FEELS 12° · H 15 L 8", while a missing low leaves just "FEELS
                // 12°".
                if (high != null) {
                    String low = weather.low;
                    if (low != null) {
                        range.append(" · H " + high + " L " + low);
                    }
                }
                String wind = String.valueOf(weather.windSpeed);
                String descW = "KM/H " + activity.compassDirection(weather.windDirection);
                String humidity = String.valueOf(weather.humidity);
                Double uvIndex = weather.uvIndex;
                // A missing UV index shows "–" here and leaves the level label empty.
                String uv = uvIndex != null ? String.valueOf(math.NumberConverter.toInt(uvIndex.doubleValue())) : "–";
                String uvLevel;
                if (uvIndex != null) {
                    double u = math.NumberConverter.toInt(uvIndex.doubleValue());
                    // Levels are half-open bands on the value from NumberConverter.toInt: below 3 is LOW, 3 up
                    // to 6 MODERATE, 6 up to 8 HIGH, 8 up to 11 VERY HIGH, and 11 or more EXTREME;
                    // for example, 8.0 reads VERY HIGH.
                    uvLevel = u < 3.0 ? "LOW" : u < 6.0 ? "MODERATE" : u < 8.0 ? "HIGH" : u < 11.0 ? "VERY HIGH" : "EXTREME";
                } else {
                    uvLevel = "";
                }
                Integer visibility = weather.visibility;
                String vis = visibility != null ? visibility.toString() : "–";
                // weather.json is passed to the script as is, so its keys must match what the
                // script reads: hourly t/k/temp, daily d/k/c/hi/lo, and icon.
                body = activity.buildFillScript(kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("whead", place + " · UPDATED " + updated + " · OPEN-METEO"), new kotlin.Pair("temp", String.valueOf(weather.temperature)), new kotlin.Pair("cond", activity.weatherDescription(weather.weatherCode)), new kotlin.Pair("feels", range.toString()), new kotlin.Pair("wind", wind), new kotlin.Pair("windu", descW), new kotlin.Pair("humidity", humidity), new kotlin.Pair("uv", uv), new kotlin.Pair("uvl", uvLevel), new kotlin.Pair("vis", vis)})) + "(function(w){var C='<path d=\"M7 18a4 4 0 0 1 .6-7.96A5.5 5.5 0 0 1 18.5 11 3.5 3.5 0 0 1 19 18z\"/>';var IC={cloud:['#B5B9BE',C],sun:['#FFC24B','<circle cx=\"12\" cy=\"12\" r=\"4\"/><path d=\"M12 3v2M12 19v2M3 12h2M19 12h2\"/>'],moon:['#B5B9BE','<path d=\"M21 12.8A9 9 0 1 1 11.2 3a7 7 0 0 0 9.8 9.8z\"/>'],rain:['#4D96FF',C+'<path d=\"M9 20l-1 2M13 20l-1 2M17 20l-1 2\"/>'],partly:['#B5B9BE','<circle cx=\"8\" cy=\"8\" r=\"3.2\" stroke=\"#FFC24B\"/><path d=\"M8 2.5v1.5M8 12v1.5M2.5 8h1.5M12 8h1.5M4.2 4.2l1 1M10.8 10.8l1 1\" stroke=\"#FFC24B\"/>'+C]};function ic(s,k){var d=IC[k]||IC.cloud;if(!s)return;s.setAttribute('stroke',d[0]);s.innerHTML=d[1];}var h=document.querySelector('[data-list=\"hourly\"]');if(h)for(var i=0;i<h.children.length;i++){var c=h.children[i],x=w.hourly[i];if(!x){c.style.visibility='hidden';continue;}c.style.visibility='';c.children[0].textContent=x.t;ic(c.children[1],x.k);c.children[2].textContent=x.temp;}var d=document.querySelector('[data-list=\"daily\"]');if(d)for(var j=0;j<d.children.length;j++){var r=d.children[j],y=w.daily[j];if(!y){r.style.visibility='hidden';continue;}r.style.visibility='';r.children[0].textContent=y.d;ic(r.children[1],y.k);r.children[2].textContent=y.c;r.children[3].textContent=y.hi;r.children[4].textContent=y.lo;}ic(document.querySelector('[data-wx-icon]'),w.icon);})(" + weather.json + ");";
            }
            // Both branches load the same page; only the script contents differ.
            activity.runOnPage("Weather.html", body);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Handles one page command: data is the command name and r is a map whose values are read as
     * strings. It returns true only when the name is known and its arguments pass every check, and
     * then the work is queued with runOnUiThread. On false, nothing has been changed.
     */
    public Object remoteCommand(Object data, Serializable r) {
        String command = (String) data;
        Map params = (Map) r;
        lang.Preconditions.checkParameter("p0", command);
        MainActivity activity = (MainActivity) this.receiver;
        boolean isHandled = false;
        if (command.equals("volume")) {
            Object o = params.get("value");
            String s = (String) o;
            // A missing value, or one that fails the number pattern or the parse, leaves d null
            // and the command unhandled.
            if (o != null) {
                Double d;
                try {
                    d = kotlin.text.StringsKt.toDoubleOrNull(s);
                } catch (NumberFormatException e) {
                    d = null;
                }
                if (d != null) {
                    double v = d.doubleValue();
                    // Only 0 to 1 inclusive is accepted; "1.5" or "-0.1" returns false without
                    // touching the volume.
                    Double vol = (0.0 <= v ? v <= 1.0 : false) ? d : null;
                    if (vol != null) {
                        double vVal = vol.doubleValue();
                        MediaController2 mediaController = activity.media;
                        if (mediaController == null) {
                            lang.Preconditions.fail("media");
                            throw null;
                        }
                        double volume = kotlin.ranges.RangesKt.coerceAtLeast(vVal, 0.0);
                        AudioManager audioManager = mediaController.audioManager;
                        int max = Math.max(1, audioManager.getStreamMaxVolume(3));
                        // The fraction is scaled by the stream maximum: 0.5 with a maximum of 15
                        // gives 7.5, which goes through NumberConverter.toInt before being set. Flags 0 asks
                        // for no extra behaviour such as showing the system volume panel.
                        audioManager.setStreamVolume(3, math.NumberConverter.toInt(volume * max), 0);
                        // PlayerCommand code 4 follows a volume change; the transport commands
                        // below use codes 2, 3, 1 and 0.
                        activity.runOnUiThread(new PlayerCommand(activity, 4));
                        isHandled = true;
                    }
                }
            }
        } else if (command.equals("next")) {
            activity.runOnUiThread(new PlayerCommand(activity, 2));
            isHandled = true;
        } else if (command.equals("prev")) {
            activity.runOnUiThread(new PlayerCommand(activity, 3));
            isHandled = true;
        } else if (command.equals("stop")) {
            activity.runOnUiThread(new PlayerCommand(activity, 1));
            isHandled = true;
        } else if (command.equals("toggle")) {
            activity.runOnUiThread(new PlayerCommand(activity, 0));
            isHandled = true;
        } else if (command.equals("play")) {
            Object o = params.get("kind");
            String s = (String) o;
            // Any kind other than exactly "tv" or "radio", including a missing one, rejects the
            // request.
            String kind = (s == null || (!s.equals("tv") && !s.equals("radio"))) ? null : (String) o;
            if (kind != null) {
                Object indexValue = params.get("i");
                String indexText = (String) indexValue;
                if (indexValue != null) {
                    // The index text goes through toIntOrNull. A null result, a negative value, or
                    // one not below the size of the chosen channel list rejects the request; with
                    // 5 TV channels, "5" is refused and "4" accepted.
                    Integer i = kotlin.text.StringsKt.toIntOrNull(indexText);
                    if (i != null) {
                        int m = i.intValue();
                        boolean isValid;
                        if (m >= 0) {
                            if (kind.equals("tv")) {
                                MediaController2 mc = activity.media;
                                if (mc == null) {
                                    lang.Preconditions.fail("media");
                                    throw null;
                                }
                                isValid = m < ((List) mc.tvChannels.getValue()).size();
                            } else {
                                MediaController2 mc = activity.media;
                                if (mc == null) {
                                    lang.Preconditions.fail("media");
                                    throw null;
                                }
                                isValid = m < ((List) mc.radioChannels.getValue()).size();
                            }
                            if (isValid) {
                                // DispatchTask receives the checked kind and index, with code 3.
                                activity.runOnUiThread(new DispatchTask(activity, kind, m, 3));
                                isHandled = true;
                            }
                        }
                    }
                }
            }
        } else {
            if (command.equals("open")) {
                Object parsed;
                try {
                    String url = (String) params.get("url");
                    // A missing url is parsed as an empty string. Any exception from parsing is
                    // wrapped in result.Failure, which the next step treats as no Uri.
                    parsed = Uri.parse(url == null ? "" : url);
                } catch (Throwable failure) {
                    parsed = new result.Failure(failure);
                }
                Uri uri = (Uri) (parsed instanceof result.Failure ? null : parsed);
                if (uri != null) {
                    // Only web links with a non-blank host are opened.
                    Collection schemes = android.support.v4.media.session.b_2.M(new String[]{"http", "https"});
                    String lowerScheme = null;
                    String scheme = uri.getScheme();
                    if (scheme != null) {
                        // Locale.ROOT keeps lowercasing independent of the device language, so
                        // "HTTPS" matches as well.
                        lowerScheme = scheme.toLowerCase(Locale.ROOT);
                        lang.Preconditions.checkExpression("toLowerCase(...)", lowerScheme);
                    }
                    if (schemes.contains(lowerScheme)) {
                        String host = uri.getHost();
                        if (host != null && !kotlin.text.StringsKt.isBlank(host)) {
                            // The Uri goes to ActionRunnable with code 8.
                            activity.runOnUiThread(new ActionRunnable(activity, uri, 8));
                            isHandled = true;
                        }
                    }
                }
            } else if (command.equals("type")) {
                Object o = params.get("text");
                String s = (String) o;
                if (o != null) {
                    // A missing text key leaves the command unhandled; otherwise the result of
                    // take(text, 120) goes to JsCommandTask.
                    String start = kotlin.text.StringsKt.take(s, 120);
                    activity.runOnUiThread(new JsCommandTask(activity, start));
                    isHandled = true;
                }
            }
        }
        // Unknown command names fall through every branch and return false.
        return isHandled;
    }

    /**
     * Only the receiver is kept; the other arguments, which name the function, are unused.
     */
    public WebBridge(int arity, Object receiver, Class owner, String name, String signature) {
        this.receiver = receiver;
    }

    // Rethrows checked exceptions (such as org.json's) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw sneakyThrow(...), so the compiler sees
        // the branch end there; the method itself never returns.
        throw (T) thrown;
    }
}
