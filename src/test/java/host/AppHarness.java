package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.b_2;
import android.webkit.WebView;

import androidx.media3.session.MediaSessionService;

import app.bridge.JsBridge;

import com.mo.client.media.PlaybackService;
import com.mo.client.ui.MainActivity;
import com.mo.client.ui.SplashActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import media.AdhanPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import report.HealthLog;

/**
 * Starts the app as Android would (SplashActivity, then MainActivity with PlaybackService bound)
 * and stands in for the user's finger and the pages' scripts: page loads fire the WebViewClient's
 * callbacks, bridge calls go to the MoBridge object. What the app does comes back as lines:
 * "LOAD url", "JS script", "INTENT ...", "DOWNLOAD ...".
 */
public final class AppHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ServiceController<PlaybackService> service;
    public static AppHarness current;
    private int seen;
    private long downloadSeen = -1;

    /** Starts the app with these "mo_settings" (server addresses). */
    public static AppHarness start(Map<String, String> settings) {
        AppHarness harness = current = new AppHarness();
        android.content.SharedPreferences.Editor editor = harness.app.getSharedPreferences("mo_settings", 0).edit();
        // Servers not given are a closed port on this machine, so nothing reaches outside.
        for (String key : new String[]{"weather_url", "update_url", "diag_url"}) editor.putString(key, "http://127.0.0.1:9/");
        settings.forEach(editor::putString);
        editor.commit();
        LocationManager lm = (LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        harness.launch();
        return harness;
    }

    /** A process start: the app's static state is new, its files and preferences stay. */
    public void launch() {
        // Android's own classes read Robolectric's clock, which starts near 1970: set it to now.
        long behind = System.currentTimeMillis() - android.icu.util.Calendar.getInstance().getTimeInMillis();
        if (behind > 60000) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        RecordingWebView.events.clear();
        try {
            // FileProvider keeps the folders it maps per process; this run's folders are new.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        seen = 0;
        HealthLog.INSTANCE.setInitialized(false);
        HealthLog.INSTANCE.getEntries().clear();
        HealthLog.INSTANCE.setLastSeq(0L);
        HealthLog.INSTANCE.getHealth().clear();
        b_2.a = null;
        b_2.b = b_2.c = b_2.d = "";
        AdhanPlayer.player = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        ComponentName component = new ComponentName(app, PlaybackService.class);
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component);
        service = Robolectric.buildService(PlaybackService.class, bind).create();
        IBinder binder = service.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(app).getNextStartedActivity();
        print("INTENT " + describe(next));
        splash.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        activity = controller.get();
        settle();
    }

    public WebView web() {
        return activity.web;
    }

    public JsBridge bridge() {
        return (JsBridge) shadowOf(activity.web).getJavascriptInterface("MoBridge");
    }

    /** Calls a MoBridge method as a page script would, converting text arguments to its parameter types. */
    public Object call(String name, String... args) throws Exception {
        for (Method method : JsBridge.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                values[i] = types[i] == double.class ? (Object) Double.parseDouble(args[i])
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
            }
            Object result = method.invoke(bridge(), values);
            settle();
            return result;
        }
        throw new IllegalArgumentException("no MoBridge." + name + " with " + args.length + " arguments");
    }

    /** Opens a bundled page, as a link on a page does. */
    public void open(String page) {
        activity.web.loadUrl("file:///android_asset/ui/" + page);
        settle();
    }

    public void back() {
        activity.onBackPressed();
        settle();
    }

    public void stop() {
        controller.pause().stop();
        settle();
    }

    public void restart() {
        controller.restart().resume();
        settle();
    }

    /** Ends the process: the activity and the service are destroyed. */
    public void kill() {
        if (activity.isDestroyed()) return;
        controller.pause().stop().destroy();
        service.destroy();
        settle();
    }

    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(42,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** A location fix from the GPS; speed and bearing below 0 are left out. */
    public void fix(double lat, double lng, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        if (speed >= 0) location.setSpeed(speed);
        if (bearing >= 0) location.setBearing(bearing);
        // A GPS gives a fix a second; the app asks for updates no more often.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** Sets the newest update download's progress; 100 fetches its url into its destination and marks it done, -1 fails it. */
    public void download(int percent) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request = manager.getRequest(activity.downloadId);
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        shadow.setTotalSize(1000);
        shadow.setBytesSoFar(Math.max(0, percent) * 10L);
        if (percent >= 100) {
            try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
                Files.copy(in, new File(shadow.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        shadow.setStatus(percent < 0 ? DownloadManager.STATUS_FAILED
                : percent >= 100 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_RUNNING);
        advance(500);
    }

    /** Lets time pass on the main looper (delayed work runs), for ms milliseconds. */
    public void advance(long ms) {
        for (long left = ms; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
            pageLoads();
        }
        settle();
    }

    /** Runs the main looper until the app's worker threads have gone quiet, firing page loads. */
    public void settle() {
        int quiet = 0;
        for (int round = 0; round < 200 && quiet < 4; round++) {
            int before = RecordingWebView.events.size();
            shadowOf(Looper.getMainLooper()).idle();
            pageLoads();
            boolean busy = RecordingWebView.events.size() != before || workersRunning();
            quiet = busy ? 0 : quiet + 1;
            sleep(40);
        }
        pageLoads();
    }

    /** Fires page-started and page-finished for each URL loaded since the last look, as the WebView would. */
    private void pageLoads() {
        List<String> events = RecordingWebView.events;
        for (; seen < events.size(); seen++) {
            String event = events.get(seen);
            print(event);
            if (event.startsWith("LOAD ") && activity != null && !activity.isDestroyed()) {
                String url = event.substring(5);
                activity.web.getWebViewClient().onPageStarted(activity.web, url, null);
                activity.web.getWebViewClient().onPageFinished(activity.web, url);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) print("INTENT " + describe(intent));
        if (activity != null && activity.downloadId != downloadSeen) {
            downloadSeen = activity.downloadId;
            DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(downloadSeen);
            if (request != null) print("DOWNLOAD " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
        }
    }

    private static boolean workersRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.isAlive() && (name.startsWith("Thread-"))) return true;
        }
        return false;
    }

    /** Every line the app produced so far. */
    public List<String> events() {
        return new ArrayList<>(RecordingWebView.events);
    }

    /** The newest line the app produced. */
    public String lastEvent() {
        return RecordingWebView.events.get(RecordingWebView.events.size() - 1);
    }

    public static List<String> lines = new ArrayList<>();
    public static boolean echo;

    private static void print(String line) {
        lines.add(line);
        if (echo) System.out.println(line.length() > 8000 ? line.substring(0, 4000) + " … " + line.substring(line.length() - 3000) : line);
    }

    static String describe(Intent intent) {
        return intent.getAction() + " " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : "")
                + " " + (intent.getData() != null ? intent.getData() : "") + " " + (intent.getType() != null ? intent.getType() : "")
                + " flags=0x" + Integer.toHexString(intent.getFlags());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
