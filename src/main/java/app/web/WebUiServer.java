/*
 * Serves a bundled web UI from the app's assets under "webui/", plus a small JSON API, over HTTP.
 * serve splits requests by URI prefix. Non-API paths read an asset and choose a MIME type from its
 * extension. Paths under "/api/" first require the x-mo-key header to match the RemoteControl
 * pairing key; the caller is then recorded in the shared clients map, the query parameters are
 * flattened, and the request is routed to the status, list or command providers of RemoteControl.
 * Every response carries Cache-Control: no-store.
 */
package app.web;

import android.content.Context;
import android.os.SystemClock;

import app.bridge.NamedTimestamp;
import app.bridge.RemoteControl;

import collections.CollectionUtils;
import collections.MapUtils;

import fi.iki.elonen.NanoHTTPD;

import io.CloseableUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import result.Failure;

import text.Charsets;
import text.MatchGroups;
import text.RegexMatch;
import text.StartsWithUtils;
import text.StringUtils;

public final class WebUiServer extends NanoHTTPD {
    public final Context context;
    public final RemoteControl api;

    public WebUiServer(Context context, RemoteControl remoteControl) {
        // NanoHTTPD listens on this fixed port.
        super(8099);
        this.context = context;
        this.api = remoteControl;
    }

    public static NanoHTTPD.Response textResponse(NanoHTTPD.Response.Status status, String mimeType, String body) {
        // The length passed on is the UTF-8 byte count, not the string length: "é" is one char but
        // two bytes, so body.length() would cut the body short.
        byte[] bytes = body.getBytes(Charsets.UTF_8);
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        response.addHeader("Cache-Control", "no-store");
        return response;
    }

    public static NanoHTTPD.Response jsonResponse(NanoHTTPD.Response.Status status, JSONObject body) {
        String jSONObject = body.toString();
        return textResponse(status, "application/json; charset=utf-8", jSONObject);
    }

    @Override // fi.iki.elonen.NanoHTTPD
    public final NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        try {
            String uri = session.getUri();
            // Anything not starting with "/api/" is served as a static asset, so "/api" without
            // the trailing slash is looked up as an asset named "api".
            if (!StartsWithUtils.startsWith(uri, "/api/", false)) {
                // Static files of the bundled web UI
                String path;
                if (uri.equals("/")) {
                    path = "index.html";
                } else {
                    // Strip leading slashes
                    int start = 0;
                    // All leading slashes are dropped, so "//css/app.css" becomes "css/app.css",
                    // which is relative to "webui/".
                    while (start < uri.length() && uri.charAt(start) == '/') {
                        start++;
                    }
                    path = uri.substring(start);
                }
                byte[] content = null;
                // A path containing ".." anywhere, even "a..b.js", is never opened; content stays
                // null and the request gets a 404.
                if (!StringUtils.contains(path, "..")) {
                    Object result;
                    try {
                        InputStream stream = this.context.getAssets().open("webui/" + path);
                        try {
                            // The buffer starts at 8192 bytes, or at available() if that is
                            // larger, so small assets need no regrowth.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
                            byte[] chunk = new byte[8192];
                            // read returns -1 at end of stream; a zero-byte read just loops again.
                            for (int read = stream.read(chunk); read >= 0; read = stream.read(chunk)) {
                                buffer.write(chunk, 0, read);
                            }
                            result = buffer.toByteArray();
                        } catch (Throwable thrown) {
                            // closeFinally receives the stream together with the pending
                            // throwable, and the throwable is then rethrown to the outer catch.
                            CloseableUtils.closeFinally(stream, thrown);
                            throw thrown;
                        }
                        CloseableUtils.closeFinally(stream, null);
                    } catch (Throwable thrown) {
                        // Any failure while opening or reading, such as a missing asset, becomes a
                        // Failure, which leads to a 404 rather than an exception.
                        result = new Failure(thrown);
                    }
                    if (!(result instanceof Failure)) {
                        content = (byte[]) result;
                    }
                }
                NanoHTTPD.Response response;
                if (content == null) {
                    response = textResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain; charset=utf-8", "not found");
                } else {
                    String mimeType;
                    // Uses the text after the last dot: "js/app.min.js" gives "js". A name with no
                    // dot gives "" and so application/octet-stream. Matching is case-sensitive, so
                    // "LOGO.PNG" also falls to octet-stream.
                    switch (StringUtils.substringAfterLast(path, '.', "")) {
                        case "js":
                            mimeType = "application/javascript; charset=utf-8";
                            break;
                        case "css":
                            mimeType = "text/css; charset=utf-8";
                            break;
                        case "png":
                            mimeType = "image/png";
                            break;
                        case "svg":
                            mimeType = "image/svg+xml";
                            break;
                        case "html":
                            mimeType = "text/html; charset=utf-8";
                            break;
                        case "json":
                            mimeType = "application/json; charset=utf-8";
                            break;
                        case "woff2":
                            mimeType = "font/woff2";
                            break;
                        default:
                            mimeType = "application/octet-stream";
                            break;
                    }
                    response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mimeType, new ByteArrayInputStream(content), content.length);
                    response.addHeader("Cache-Control", "no-store");
                    // nosniff tells browsers to use the declared type instead of guessing one,
                    // DENY forbids framing the page, and no-referrer sends no Referer header on
                    // links out.
                    response.addHeader("X-Content-Type-Options", "nosniff");
                    response.addHeader("X-Frame-Options", "DENY");
                    response.addHeader("Referrer-Policy", "no-referrer");
                }
                return response;
            }
            // API calls need the pairing key, compared in constant time
            String pairingKey = this.api.accessKey;
            Charset charset = Charsets.UTF_8;
            // MessageDigest.isEqual compares the bytes in time that does not depend on where they
            // first differ. A missing header compares as an empty array. An empty pairing key
            // fails the length check, so every API request then gets FORBIDDEN.
            byte[] expected = pairingKey.getBytes(charset);
            String header = (String) session.getHeaders().get("x-mo-key");
            byte[] provided = (header == null ? "" : header).getBytes(charset);
            if (expected.length != 0 && MessageDigest.isEqual(expected, provided)) {
                RemoteControl api = this.api;
                String remoteIp = session.getRemoteIpAddress();
                // A null address becomes "", so the client key is still built.
                if (remoteIp == null) {
                    remoteIp = "";
                }
                String userAgent = (String) session.getHeaders().get("user-agent");
                if (userAgent == null) {
                    userAgent = "";
                }
                // Once the client table grows, drop clients not seen for 12 seconds
                if (api.clients.size() > 64) {
                    long cutoff = SystemClock.elapsedRealtime() - 12000L;
                    Iterator iterator = api.clients.values().iterator();
                    while (iterator.hasNext()) {
                        NamedTimestamp client = (NamedTimestamp) iterator.next();
                        if (client.timestamp < cutoff) {
                            iterator.remove();
                        }
                    }
                }
                ConcurrentHashMap clients = api.clients;
                // The key joins address and user agent, so two browsers on one host are two
                // clients, and repeat requests from the same pair share one entry.
                String clientKey = remoteIp + "|" + userAgent;
                Object client = clients.get(clientKey);
                if (client == null) {
                    // Derive a readable device name from the user agent
                    String deviceName = "iPhone";
                    if (!StringUtils.contains(userAgent, "iPhone")) {
                        deviceName = "iPad";
                        if (!StringUtils.contains(userAgent, "iPad")) {
                            if (StringUtils.contains(userAgent, "Android")) {
                                // Captures the text after "Android <version>; " up to the next ';'
                                // or ')': "(Linux; Android 14; Pixel 8)" gives "Pixel 8".
                                Pattern pattern = Pattern.compile("Android [\\d.]+; ([^;)]+)");
                                Matcher matcher = pattern.matcher(userAgent);
                                RegexMatch match = RegexMatch.find(matcher, 0, userAgent);
                                String model = null;
                                if (match != null) {
                                    String group = (String) ((MatchGroups) match.groupValues()).get(1);
                                    if (group != null) {
                                        model = StringUtils.trim(group).toString();
                                        int length = model.length();
                                        // The model is kept only if its trimmed length is 3 to 28
                                        // characters. A one-letter model such as "K" is dropped,
                                        // and the name falls back to "Android phone".
                                        if (3 > length || length >= 29) {
                                            model = null;
                                        }
                                    }
                                }
                                deviceName = model != null ? model : "Android phone";
                            } else if (StringUtils.contains(userAgent, "Macintosh")) {
                                deviceName = "Mac";
                            } else if (StringUtils.contains(userAgent, "Windows")) {
                                deviceName = "Windows PC";
                            } else if (StringUtils.contains(userAgent, "Linux")) {
                                deviceName = "Linux PC";
                            } else {
                                deviceName = "Browser";
                            }
                        }
                    }
                    client = new NamedTimestamp(deviceName, remoteIp);
                    // If a concurrent request inserted the same key first, its entry is used, so
                    // both requests update one record.
                    Object existing = clients.putIfAbsent(clientKey, client);
                    if (existing != null) {
                        client = existing;
                    }
                }
                ((NamedTimestamp) client).timestamp = SystemClock.elapsedRealtime();
                // First value of each query parameter
                Map<String, List<String>> parameters = session.getParameters();
                // Only the first value of each parameter is kept, so "?name=play&name=stop" yields
                // name=play. A parameter with no value maps to "".
                LinkedHashMap<String, String> params = new LinkedHashMap<>(MapUtils.mapCapacity(parameters.size()));
                for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                    String value = (String) CollectionUtils.firstOrNull(entry.getValue());
                    if (value == null) {
                        value = "";
                    }
                    params.put(entry.getKey(), value);
                }
                NanoHTTPD.Response response;
                // The status route answers any HTTP method.
                if (uri.equals("/api/status")) {
                    response = jsonResponse(NanoHTTPD.Response.Status.OK, (JSONObject) this.api.statusProvider.get());
                } else if (uri.equals("/api/list")) {
                    String kind = params.get("kind");
                    if (kind == null) {
                        kind = "";
                    }
                    // The list provider's string goes out as the JSON body without being parsed; a
                    // missing kind is passed as "".
                    response = textResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", (String) this.api.listProvider.invoke(kind));
                } else if (uri.equals("/api/cmd") && session.getMethod() == NanoHTTPD.Method.POST) {
                    String name = params.get("name");
                    if (name == null) {
                        name = "";
                    }
                    // The handler receives the whole parameter map, name included. Its boolean
                    // chooses 200 or 400, and the same value is echoed back as {"ok": …}.
                    boolean ok = (Boolean) this.api.commandHandler.handle(name, params);
                    NanoHTTPD.Response.Status status = ok ? NanoHTTPD.Response.Status.OK : NanoHTTPD.Response.Status.BAD_REQUEST;
                    response = jsonResponse(status, new JSONObject().put("ok", ok));
                } else {
                    response = jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, new JSONObject().put("ok", false));
                }
                return response;
            }
            // A wrong or missing key gets 403 with {"ok":false,"error":"pair"}.
            return jsonResponse(NanoHTTPD.Response.Status.FORBIDDEN, new JSONObject().put("ok", false).put("error", "pair"));
        } catch (Throwable thrown) {
            // Any throwable, including checked ones such as JSONException from put, leaves serve
            // unchanged by way of sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is not checked at run time, so the original throwable is thrown as-is.
        // The RuntimeException return type lets callers write "throw sneakyThrow(…)".
        throw (T) thrown;
    }
}
