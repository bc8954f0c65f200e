/*
 * Covers the phone remote served by the app on port 8099. One test pairs with the key from the
 * bridge and checks page headers, path handling and key checks. It then sends status, list and
 * command requests, checks how bad commands and resetting the key are answered, and checks that
 * the server stops and resumes with the activity. A toggle switching it off must also hold across
 * a stop and restart.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppHarness;
import host.AppTest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteJobTest extends AppTest {
    private static final String PHONE = "Mozilla/5.0 (Linux; Android 14; Pixel 8) Mobile";

    /** {status code, body, content type, X-Frame-Options} of one request to the remote. */
    private static String[] http(AppHarness harness, String method, String path, String key) throws IOException {
        // The remote's port is fixed, unlike the stub's.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8099" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", PHONE);
        if (key != null) connection.setRequestProperty("x-mo-key", key);
        int code = connection.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the body is read from the error
        // stream.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // Settling lets the app's reaction to the request reach the page and the media state
        // before the caller checks them.
        harness.settle();
        return new String[]{String.valueOf(code), body, connection.getContentType(), connection.getHeaderField("X-Frame-Options")};
    }

    @Test
    public void phoneRemotePairsListsAndCommandsTheCar() throws Exception {
        AppHarness harness = AppHarness.start(Map.of());
        // "visit" turns the remote on, and its JSON reply carries the pairing key.
        JSONObject state = new JSONObject((String) harness.call("remoteDo", "visit"));
        assertTrue(state.getBoolean("running"));
        String key = state.getString("key");

        String[] page = http(harness, "GET", "/", null);
        assertEquals("200", page[0]);
        assertEquals("text/html; charset=utf-8", page[2]);
        assertEquals("DENY", page[3]);
        assertTrue(page[1].contains("x-mo-key"));
        // A path that climbs out of the served folder gets 404.
        assertEquals("404", http(harness, "GET", "/../webui/index.html", null)[0]);
        assertEquals("{\"ok\":false,\"error\":\"pair\"}", http(harness, "GET", "/api/status", "000000")[1]);

        JSONObject status = new JSONObject(http(harness, "GET", "/api/status", key)[1]);
        assertTrue(status.getBoolean("ok") && status.has("now") && status.has("volume"));
        assertTrue(http(harness, "GET", "/api/list?kind=tv", key)[1].startsWith("[{\"n\":"));
        // The paired client is listed under the device name the remote derives from the request's
        // User-Agent.
        assertEquals("Pixel 8", new JSONObject((String) harness.call("remoteState")).getJSONArray("clients").getJSONObject(0).getString("name"));

        // Here i picks a channel by its index in the TV list, so 99, beyond that list, gets 400
        // below.
        assertEquals("200", http(harness, "POST", "/api/cmd?name=play&kind=tv&i=1", key)[0]);
        assertEquals("tv", new JSONObject(harness.activity.mediaState).getString("kind"));
        assertTrue(harness.events().contains("LOAD file:///android_asset/ui/Media.html"));
        assertEquals("200", http(harness, "POST", "/api/cmd?name=type&text=news", key)[0]);
        assertTrue(harness.lastEvent().contains("(\"news\");"));
        // A volume of 1.5 lies outside the range the remote accepts and gets 400.
        assertEquals("400", http(harness, "POST", "/api/cmd?name=volume&value=1.5", key)[0]);
        assertEquals("400", http(harness, "POST", "/api/cmd?name=play&kind=tv&i=99", key)[0]);
        // An address that is not web is refused.
        assertEquals("400", http(harness, "POST", "/api/cmd?name=open&url=ftp://example.org", key)[0]);
        assertEquals("400", http(harness, "POST", "/api/cmd?name=nothing", key)[0]);
        // Commands need POST. A GET on the command path gets 404.
        assertEquals("404", http(harness, "GET", "/api/cmd?name=next", key)[0]);

        String newKey = new JSONObject((String) harness.call("remoteDo", "reset")).getString("key");
        // After reset, the old key gets 403, while the new one works.
        assertEquals("403", http(harness, "GET", "/api/status", key)[0]);
        assertEquals("200", http(harness, "GET", "/api/status", newKey)[0]);

        // Stopping the activity stops the server, and a restart brings it back with the same key.
        harness.stop();
        assertTrue(new JSONObject((String) harness.call("remoteState")).optBoolean("running") == false);
        harness.restart();
        assertEquals("200", http(harness, "GET", "/api/status", newKey)[0]);
        // A toggle off must still hold after the next stop and restart.
        harness.call("remoteDo", "toggle");
        harness.stop();
        harness.restart();
        assertTrue(!new JSONObject((String) harness.call("remoteState")).getBoolean("running"));
    }
}
