/*
 * The phone remote: runs WebUiServer on port 8099 while it is on, holds the pairing key and the
 * clients seen, and hands the server the providers it answers from (status, lists, commands).
 * Changes to the server and the clients are made while holding this object's lock.
 */
package app.bridge;

import android.content.SharedPreferences;

import app.web.WebUiServer;

import com.mo.client.ui.MainActivity;

import fi.iki.elonen.NanoHTTPD;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import report.HealthLog;

public final class RemoteControl {
    public static final int PORT = 8099;

    /** Runs one remote command with its parameters; returns Boolean.TRUE when it was accepted. */
    public interface CommandHandler {
        Object handle(String name, Map<String, String> params);
    }

    public final MainActivity activity;
    public final Supplier<JSONObject> statusProvider;
    public final Supplier<String> mediaState;
    public final CommandHandler commandHandler;
    /** The TV ("tv") or radio ("radio") list as the JSON text the pages list; "[]" for any other kind. */
    public final Function1<String, String> listProvider;
    public final SharedPreferences prefs;
    public final ConcurrentHashMap<String, NamedTimestamp> clients = new ConcurrentHashMap<>();
    public volatile WebUiServer server;
    public volatile String accessKey;
    /** Set when the user switched the server off, so a visit of the remote page leaves it off. */
    public boolean restarting;
    /** On for this run: onStart starts the server again. */
    public boolean autostart;

    public RemoteControl(MainActivity activity, Supplier<JSONObject> status, Supplier<String> mediaState,
            CommandHandler command) {
        this.activity = activity;
        this.statusProvider = status;
        this.mediaState = mediaState;
        this.commandHandler = command;
        this.listProvider = kind -> "tv".equals(kind) ? (String) activity.media.tvPlaylist.getValue()
                : "radio".equals(kind) ? (String) activity.media.radioPlaylist.getValue() : "[]";
        this.prefs = activity.getSharedPreferences("mo_remote", 0);
        this.accessKey = generateAccessKey();
    }

    /** Whether onStart should start the server: on in this run, or the stored autostart preference. */
    public boolean getEnabled() {
        return autostart || prefs.getBoolean("autostart", false);
    }

    public synchronized void startServer() {
        if (server != null) return;
        WebUiServer started = new WebUiServer(activity, this);
        try {
            started.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            server = started;
            HealthLog.INSTANCE.log("info", "remote", "server on port " + PORT);
        } catch (Exception e) {
            HealthLog.INSTANCE.log("warn", "remote", "server: " + e.getMessage());
        }
    }

    public String generateAccessKey() {
        return String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000));
    }

    /** What the on-car remote view shows. */
    public synchronized JSONObject buildStatus() {
        String address = lanAddress();
        boolean running = server != null;
        try {
            JSONArray list = new JSONArray();
            for (NamedTimestamp client : clients.values()) {
                list.put(new JSONObject().put("name", client.name).put("ip", client.value));
            }
            return new JSONObject().put("running", running).put("address", address).put("port", PORT)
                    .put("url", running && !address.isEmpty() ? "http://" + address + ":" + PORT + "/" : "")
                    .put("key", accessKey).put("autostart", prefs.getBoolean("autostart", false)).put("clients", list);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The IPv4 address of the interface a phone on the car's network reaches, or "". */
    private String lanAddress() {
        try {
            List<NetworkInterface> interfaces = new ArrayList<>(Collections.list(NetworkInterface.getNetworkInterfaces()));
            interfaces.sort(new InterfaceNameComparator(this));
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** Lower comes first: Wi-Fi, then the hotspot, then Ethernet, then anything else. */
    public static Integer interfacePriority(RemoteControl remoteControl, String name) {
        if (name.startsWith("wlan")) return 0;
        if (name.startsWith("ap") || name.startsWith("swlan")) return 1;
        if (name.startsWith("eth")) return 2;
        return 3;
    }
}
