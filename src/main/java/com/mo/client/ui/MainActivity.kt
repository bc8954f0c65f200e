/*
 * Hosts a full-screen WebView that shows bundled HTML pages and fills them with native data by
 * evaluating JavaScript built in Kotlin. onCreate restores the diagnostic log, builds the WebView
 * with its JS bridge and starts background work. onStart connects the radio controller, the remote
 * server and the adhan callback, and onStop tears down the same things in mirror order. navigateTo
 * reacts to each page change by starting that page's loaders on worker threads, and
 * runOnPage/isCurrentPage keep scripts from reaching a page the user has already left. The
 * location is shared through cachedLocation and the "mo_prayer" preferences, and media state is
 * shared through mediaState.
 */
package com.mo.client.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.session.b_2
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import com.mo.client.media.PlaybackService
import report.HealthLog
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import app.bridge.WebBridge
import org.json.JSONArray
import org.json.JSONObject
import media.AdhanPlayer
import media.PrayerCalculator
import app.bridge.GeoPoint
import app.bridge.JsBridge
import app.bridge.LocationHandler
import app.bridge.MediaController2
import app.bridge.NavLocationUpdate
import app.bridge.NavWebViewClient
import screen.Place
import app.bridge.CountdownInfo as PrayerSchedule
import app.bridge.RemoteControl
import app.bridge.WeatherData as Wx
import com.mo.client.R
import dispatch.ActionRunnable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import update.UpdateInfo

class MainActivity : Activity() {
    lateinit var web: WebView
    lateinit var media: MediaController2
    lateinit var remote: RemoteControl
    var pendingSearch: String? = null
    /**
     * Set to true before the worker thread it guards is started.
     */
    @Volatile var startedOnce = false
    @Volatile var updateRunning = false
    @JvmField
    var pendingUpdate: UpdateInfo? = null
    /** Set by "later" on the update prompt: the prompt is not shown again in this run. */
    @JvmField @Volatile var paused = false
    /** The DownloadManager id of the update download that DownloadPoller watches. */
    @JvmField @Volatile var downloadId = -1L
    @Volatile var bootstrapped = false
    var locationListener: LocationHandler? = null
    /**
     * Read before any location lookup. Written by saveLocation or by the fallback in
     * currentLocation, so once set it is returned without asking the LocationManager again.
     */
    @Volatile var cachedLocation: GeoPoint? = null
    /**
     * JSON text of the last state built by pushMediaState, and "{}" until the first push. Volatile
     * because RemoteControl reads it through the supplier lambda passed in onCreate, from its own
     * thread.
     */
    @JvmField
    @Volatile var mediaState = "{}"
    val stateHolder = WebBridge(0, this, MainActivity::class.java, "stateHolder", "")
    var lastRefreshAt = -1L
    /**
     * Holds a bare file name such as "Nav.html", never a full URL. Lifecycle callbacks read it to
     * decide whether location updates should run.
     */
    @JvmField
    @Volatile var currentPage = "Main.html"
    /**
     * Keyed by coordinates rounded to two decimals in resolvePlace. Only lookups that produced a
     * place name are stored.
     */
    val geocodeCache = ConcurrentHashMap<String, Place>()

    companion object {
        // Keys match the prayer keys used in prayerCountdown's list.
        val prayerNames = mapOf(
            "fajr" to "الفجر", "dhuhr" to "الظهر", "asr" to "العصر",
            "maghrib" to "المغرب", "isha" to "العشاء"
        )

        // Indexed by the Islamic calendar's zero-based MONTH field in hijriDate.
        val hijriMonths = arrayOf(
            "MUHARRAM", "SAFAR", "RABI I", "RABI II", "JUMADA I", "JUMADA II",
            "RAJAB", "SHA'BAN", "RAMADAN", "SHAWWAL", "DHU AL-QI'DAH", "DHU AL-HIJJAH"
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = applicationContext
        // The lock and the initialized flag make the log restore run once per process, even when
        // the activity is created again.
        synchronized(HealthLog) {
            if (!HealthLog.initialized) {
                HealthLog.initialized = true
                // Restore the persisted diagnostic log, keeping at most 200 entries.
                try {
                    val dir = File(context.filesDir, "diag")
                    dir.mkdirs()
                    val file = File(dir, "log.json")
                    HealthLog.logFile = file
                    if (file.exists()) {
                        // Entries are read oldest first. Trimming from the front below keeps the
                        // newest 200.
                        val text = InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { it.readText() }
                        val array = JSONArray(text)
                        for (i in 0 until array.length()) {
                            HealthLog.entries.add(array.getJSONObject(i))
                        }
                        while (HealthLog.entries.size > 200) {
                            HealthLog.entries.removeFirst()
                        }
                        // lastSeq becomes the highest restored "seq", or 0 when the file held no
                        // entries.
                        HealthLog.lastSeq = HealthLog.entries.maxOfOrNull { it.optLong("seq", 0L) } ?: 0L
                    }
                } catch (_: Throwable) { }
                HealthLog.log("info", "app", "session start")
            }
        }
        HealthLog.setHealth("vehicle", "not-wired (no DiLink telemetry access)")
        HealthLog.setHealth("ac", "ui-only by design")

        web = WebView(this).apply {
            setBackgroundColor(0xFF0E0E0E.toInt())
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                // Pins the text scale at 100% so the system font size setting does not change the
                // layout.
                textZoom = 100
                // Lets pages start audio or video without a tap.
                mediaPlaybackRequiresUserGesture = false
            }
            webViewClient = NavWebViewClient(this@MainActivity)
            // Page scripts reach this activity through the global object MoBridge.
            addJavascriptInterface(JsBridge(this@MainActivity), "MoBridge")
        }

        val root = FrameLayout(this)
        root.addView(web)

        media = MediaController2(this@MainActivity, root, { pushMediaState() })

        // RemoteControl receives the current mediaState through a lambda, so it always sees the
        // latest value rather than a snapshot.
        remote = RemoteControl(this, ::remoteStatus, { mediaState }, ::remoteCommand)
        setContentView(root)
        hideSystemBars()

        web.loadUrl("file:///android_asset/ui/Main.html")

        thread { checkForUpdate() }

        // The request runs only when neither fine nor coarse location is granted. Request code 42
        // must match the check in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            try {
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    42
                )
            } catch (_: Throwable) { }
        }

        if (!startedOnce) {
            startedOnce = true
            thread { prefetchWeather() }
        }

        if (!bootstrapped) {
            bootstrapped = true
            thread { bootstrap() }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant of either fine or coarse location is enough. Location updates restart only when
        // the Nav page is showing.
        if (requestCode == 42 && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            thread { syncTime() }
            if (currentPage == "Nav.html") setLocationUpdates(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // A TV stream cannot survive without its player, so forget it.
        if (b_2.a == "tv" && media.player == null) {
            b_2.a = null
            b_2.b = ""
            b_2.c = ""
            b_2.d = ""
        }
        val onRadioReady: () -> Unit = { media.onRadioReady() }
        val radio = media.mediaHolder
        // A new controller is built only when no future is pending. onStop clears the future, so
        // each start connects once.
        if (radio.controllerFuture == null) {
            val activity = radio.activity
            val token = SessionToken(activity, ComponentName(activity, PlaybackService::class.java))
            val future = MediaController.Builder(activity, token).buildAsync()
            radio.controllerFuture = future
            // The direct executor runs the listener on whichever thread completes the future. A
            // failed connection leaves controller null, and onRadioReady is still called.
            future.addListener({
                radio.controller = runCatching { future.get() }.getOrNull()
                onRadioReady()
            }, MoreExecutors.directExecutor())
        }
        // Uses the same lock as onStop, so a server start and a server stop never interleave.
        synchronized(remote) {
            if (remote.enabled) remote.startServer()
        }
        // The player callback can fire off the UI thread, so the button update is posted to the UI
        // thread.
        AdhanPlayer.onPlayStateChanged = { runOnUiThread { updateAdhanButton(AdhanPlayer.player != null) } }
        thread { syncTime() }
        if (currentPage == "Nav.html") setLocationUpdates(true)
    }

    override fun onStop() {
        super.onStop()
        // Cleared so the adhan player no longer calls back into a stopped activity.
        AdhanPlayer.onPlayStateChanged = null
        synchronized(remote) {
            remote.server?.stop()
            remote.server = null
            remote.clients.clear()
        }
        // A TV stream is stopped whenever the activity stops. When b_2.a is "tv", the same reset
        // as in onStart is applied.
        if (media.player != null) {
            media.release()
            if (b_2.a == "tv") {
                b_2.a = null
                b_2.b = ""
                b_2.c = ""
                b_2.d = ""
            }
        }
        val radio = media.mediaHolder
        // Releasing the future also disconnects a controller that has already connected. onStart
        // builds a fresh one.
        radio.controllerFuture?.let { MediaController.releaseFuture(it) }
        radio.controllerFuture = null
        radio.controller = null
        radio.listener = null
        media.positionTicker.stop()

        setLocationUpdates(false)
    }

    override fun onBackPressed() {
        // The order matters: leave fullscreen video first, then go back in web history, and only
        // then let the activity finish.
        when {
            media.fullScreen -> media.toggleFullScreen()
            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    fun runOnPage(page: String, script: String) {
        // The page check runs when the posted block executes, not when it is queued. A script
        // aimed at a page the user has since left is dropped.
        runOnUiThread {
            if (!isDestroyed && isCurrentPage(page)) web.evaluateJavascript(script, null)
        }
    }

    fun isCurrentPage(page: String): Boolean = pageNameOf(web.url) == page

    fun pageNameOf(url: String?): String {
        val path = (url ?: "").substringBefore('#').substringBefore('?')
        return path.substringAfterLast('/', path)
    }

    fun navigateTo(page: String?) {
        // Accepts either a bare page name or a full URL.
        val name = pageNameOf(page)
        currentPage = name
        // A pending search survives only a navigation to the media page, where it is run below.
        if (name != "Media.html") pendingSearch = null
        setLocationUpdates(name == "Nav.html")
        when (name) {
            "Main.html" -> {
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                // For example, 16:59 gives "afternoon" and 17:00 gives "evening".
                val greeting = if (hour < 12) "morning" else if (hour < 17) "afternoon" else "evening"
                val date = java.text.SimpleDateFormat("EEE d MMM", Locale.ENGLISH)
                    .format(Date()).uppercase() + " · " + hijriDate()
                // The clock script refreshes every 10 seconds. The window.__moClock guard keeps
                // repeated visits from stacking intervals. The greeting regex replaces only the
                // word after a leading "Good".
                runOnPage("Main.html",
                    buildFillScript(mapOf("date" to date)) +
                    "(function(){function t(){var d=new Date()," +
                    "e=document.querySelector('[data-f=\"clock\"]');" +
                    "if(e)e.textContent=('0'+d.getHours()).slice(-2)+':'+('0'+d.getMinutes()).slice(-2);}" +
                    "t();if(!window.__moClock)window.__moClock=setInterval(t,10000);})();" +
                    "(function(){var e=document.querySelector('[data-g=\"greeting\"]');" +
                    "if(e)e.textContent=e.textContent.replace(/^Good \\w+/,'Good $greeting');})();"
                )
                thread { fetchMainTiles() }
                pushMediaState()
                thread { loadWeather { wx, place, time -> updateWeatherTile(wx, place, time) } }
            }
            "Media.html" -> {
                media.visible = true
                media.updateLayout()
                pushMediaState()
                // Cleared before the search runs, so openMediaSearch takes its direct path and
                // fills the input instead of queuing again.
                pendingSearch?.let { search -> pendingSearch = null; openMediaSearch(search) }
            }
            "Weather.html" -> {
                thread { loadWeather(::fillWeather) }
            }
            "Prayer.html" -> {
                thread { loadPrayer() }
                updateAdhanButton(AdhanPlayer.player != null)
            }
        }
        // Runs for every page, including pages with no case above.
        pushVolume()
    }

    fun setLocationUpdates(on: Boolean) {
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (on && lm != null) {
            // Already listening: the last known position is pushed again so the page redraws at
            // once. No second listener is registered.
            if (locationListener != null) {
                val loc = currentLocation()
                if (!isDestroyed) runOnUiThread(NavLocationUpdate(this@MainActivity, loc.lat, loc.lng, -1f, -1f))
                return
            }
            // Without permission this returns quietly. onRequestPermissionsResult calls back here
            // once access is granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return
            val loc = currentLocation()
            // The cached or saved position is sent before the first live fix arrives, and the
            // speed and bearing arguments are passed as -1.
            if (!isDestroyed) runOnUiThread(NavLocationUpdate(this@MainActivity, loc.lat, loc.lng, -1f, -1f))
            val listener = LocationHandler(this@MainActivity).also { locationListener = it }
            // GPS is preferred and the network provider is the fallback. When neither is enabled,
            // GPS is requested anyway.
            val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .firstOrNull { p -> runCatching { lm.isProviderEnabled(p) }.getOrDefault(false) }
                ?: LocationManager.GPS_PROVIDER
            try {
                // Asks for fixes every 1000 ms with no minimum distance. Fixes are delivered on
                // the main looper.
                lm.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
            } catch (t: Throwable) {
                HealthLog.log("warn", "nav", t.message ?: "location-updates")
                // Nothing is registered, so the next call on the Nav page tries again.
                locationListener = null
            }
        } else {
            // Any failure while removing updates is ignored, and the listener reference is always
            // cleared.
            locationListener?.let { l -> if (lm != null) runCatching { lm.removeUpdates(l) } }
            locationListener = null
        }
    }

    @SuppressLint("MissingPermission")
    fun currentLocation(): GeoPoint {
        // The cache always wins, so once a position is set no fresher last-known fix is read here.
        // Only saveLocation replaces it.
        cachedLocation?.let { return it }
        try {
            val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Takes the newest last-known fix, by its time, across all enabled providers.
            // saveLocation then fills cachedLocation.
            val best = lm.getProviders(true).asSequence()
                .mapNotNull { p -> lm.getLastKnownLocation(p) }
                .maxByOrNull { it.time }
            if (best != null) saveLocation(GeoPoint(best.latitude, best.longitude))
        } catch (_: Throwable) {}
        var location = cachedLocation
        if (location == null) {
            // When there is no fix, falls back to coordinates saved earlier, or to built-in
            // defaults. The fallback is cached and reported as "saved-or-default".
            val lat = getSharedPreferences("mo_prayer", 0).getString("lat", "25.2048")!!.toDouble()
            val lng = getSharedPreferences("mo_prayer", 0).getString("lng", "55.2708")!!.toDouble()
            location = GeoPoint(lat, lng)
            cachedLocation = location
            HealthLog.setHealth("location", "saved-or-default")
        }
        return location
    }

    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class)
    fun findLocation(lm: LocationManager): Location? {
        // Returns null at once when neither GPS nor the network provider is enabled.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { p ->
                runCatching { lm.isProviderEnabled(p) }.getOrDefault(false)
            } ?: return null
        // The callback runs on the main thread. Calling this method on the main thread would block
        // that callback until the wait below ends, so it must run on a worker thread.
        val latch = CountDownLatch(1)
        var result: Location? = null
        if (Build.VERSION.SDK_INT >= 30) {
            lm.getCurrentLocation(provider, null, mainExecutor) { location ->
                result = location
                latch.countDown()
            }
        } else {
            lm.requestSingleUpdate(provider, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    result = location
                    latch.countDown()
                }
            }, Looper.getMainLooper())
        }
        // Waits at most 4 seconds. On timeout the result is null. The latch makes the main-thread
        // write to result visible to the caller.
        latch.await(4, TimeUnit.SECONDS)
        return result
    }

    fun resolvePlace(loc: GeoPoint): Place {
        // Two decimals give a cache key: for example, 48.137, 11.576 becomes "48.14,11.58".
        val key = "%.2f,%.2f".format(Locale.ENGLISH, loc.lat, loc.lng)
        geocodeCache[key]?.let { return it }
        val addr = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(this, Locale.ENGLISH).getFromLocation(loc.lat, loc.lng, 1)?.firstOrNull()
        }.getOrNull()
        val labels = listOfNotNull(addr?.locality, addr?.adminArea, addr?.subAdminArea)
        // Prefer a Latin-script label; fall back to the first one.
        val line1 = (labels.firstOrNull { l -> l.all { it.code < 0x250 } } ?: labels.firstOrNull())
            ?.removeSuffix(" Governorate")?.uppercase()
        val country = addr?.countryName?.takeIf { it.all { c -> c.code < 0x250 } }?.uppercase()
        // Coordinate text used when no place name is found. For example, -33.868, 151.209 gives
        // "33.87°S 151.21°E".
        val coords = "%.2f°%s %.2f°%s".format(
            Locale.ENGLISH, abs(loc.lat), if (loc.lat >= 0) "N" else "S",
            abs(loc.lng), if (loc.lng >= 0) "E" else "W"
        )
        // With both a name and a country, the second line is "NAME · COUNTRY". Otherwise both
        // lines repeat the name, or the coordinates.
        val result = Place(line1 ?: coords,
            if (line1 != null && country != null) "$line1 · $country" else (line1 ?: coords))
        // Coordinate-only results are not cached, so a later call can retry the geocoder.
        if (line1 != null) geocodeCache[key] = result
        return result
    }

    fun buildFillScript(data: Map<String, Any?>): String {
        // The map is serialized into a JSON literal in the script. Every element whose data-f
        // matches a key gets that value as textContent, so values are never parsed as HTML.
        val json = JSONObject(data)
        return "(function(d){for(var k in d){var e=document.querySelectorAll('[data-f=\"'+k+'\"]');" +
               "for(var i=0;i<e.length;i++)e[i].textContent=d[k];}})($json);"
    }

    fun hijriDate(): String {
        return try {
            val cal = android.icu.util.IslamicCalendar()
            // The Umm al-Qura calculation type is set before reading day, month and year. Any
            // failure returns an empty string.
            cal.setCalculationType(android.icu.util.IslamicCalendar.CalculationType.ISLAMIC_UMALQURA)
            "${cal.get(Calendar.DAY_OF_MONTH)} ${hijriMonths[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.YEAR)}"
        } catch (_: Throwable) { "" }
    }

    fun saveLocation(loc: GeoPoint) {
        cachedLocation = loc
        HealthLog.setHealth("location", "fix")
        getSharedPreferences("mo_prayer", 0).edit()
            .putString("lat", loc.lat.toString())
            .putString("lng", loc.lng.toString())
            .apply()
    }

    fun versionCode(): Long = try {
        if (Build.VERSION.SDK_INT >= 28) packageManager.getPackageInfo(packageName, 0).longVersionCode
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionCode.toLong()
    } catch (_: Throwable) { Long.MAX_VALUE }

    fun installApk(file: File) {
        // The authority is "<packageName>.fileprovider". If the file cannot be mapped, the failure
        // is reported to the page instead of starting the install.
        val uri = runCatching { FileProvider.getUriForFile(this, "$packageName.fileprovider", file) }.getOrNull()
        if (uri == null) {
            updateFailed()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (runCatching { startActivity(intent) }.isFailure) updateFailed()
    }

    fun updateProgress(percent: Int) {
        // Like every WebView call, this must run on the UI thread. The window.MoUpdate guard keeps
        // pages without that object from raising errors.
        web.evaluateJavascript("window.MoUpdate&&MoUpdate.progress($percent);", null)
    }

    fun updateFailed() {
        web.evaluateJavascript("window.MoUpdate&&MoUpdate.failed();", null)
    }

    fun compassDirection(degrees: Double): String {
        val points = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // The angle is normalised into 0..360, shifted half a sector and divided into 45° sectors.
        // For example, -30 becomes 330, then 352.5/45 = 7 gives "NW", and 350 gives 8 % 8 = 0,
        // "N".
        return points[(((degrees % 360 + 360) % 360 + 22.5) / 45).toInt() % 8]
    }

    /**
     * Groups weather codes into bands. Any code not listed yields an em dash.
     */
    fun weatherDescription(code: Int): String = when (code) {
        0 -> "Clear"
        1, 2 -> "Partly cloudy"
        3 -> "Overcast"
        45, 48 -> "Fog"
        in 51..57 -> "Drizzle"
        in 61..67 -> "Rain"
        in 71..77 -> "Snow"
        in 80..82 -> "Showers"
        in 95..99 -> "Thunderstorm"
        else -> "\u2014"
    }

    /**
     * Only clear and partly cloudy weather has day and night variants. Every code from 51 to 99
     * shows "rain", and the rest show "cloud".
     */
    fun weatherIcon(code: Int, isDay: Boolean): String = when {
        code == 0 -> if (isDay) "sun" else "moon"
        code == 1 || code == 2 -> if (isDay) "partly" else "cloud"
        code in 51..99 -> "rain"
        else -> "cloud"
    }

    fun degreesAt(array: JSONArray?, index: Int): String? {
        // A missing index or a non-number reads as NaN and gives null. For example, 21.6 gives
        // "22°".
        val value = array?.optDouble(index)?.takeIf { !it.isNaN() } ?: return null
        return "${value.roundToInt()}\u00b0"
    }

    fun parseWeather(json: JSONObject, live: Boolean): Wx {
        // "current" is required, and getJSONObject throws without it. "hourly" and "daily" are
        // optional and leave their lists empty when absent.
        val current = json.getJSONObject("current")
        val hourly = json.optJSONObject("hourly")
        val daily = json.optJSONObject("daily")
        val code = current.optInt("weather_code")
        val isDay = current.optInt("is_day", 1) == 1
        val temp = current.optDouble("temperature_2m").roundToInt()
        val hours = JSONArray()
        val hourTimes = hourly?.optJSONArray("time")
        var visibilityKm: Int? = null
        if (hourly != null && hourTimes != null) {
            // Hourly entries start at the one matching the current hour.
            val nowHour = current.optString("time").take(13)
            val start = (0 until hourTimes.length())
                .firstOrNull { hourTimes.optString(it).startsWith(nowHour) } ?: 0
            // Visibility arrives in metres. For example, 24140 m becomes 24 km.
            visibilityKm = hourly.optJSONArray("visibility")?.optDouble(start)
                ?.takeIf { !it.isNaN() }?.let { (it / 1000).roundToInt() }
            val temps = hourly.optJSONArray("temperature_2m")
            val codes = hourly.optJSONArray("weather_code")
            val dayFlags = hourly.optJSONArray("is_day")
            // Eight slots three hours apart: indexes start, start+3 … start+21. The loop stops
            // early when the data runs out.
            for (i in 0 until 8) {
                val index = i * 3 + start
                if (index >= hourTimes.length()) break
                // Characters 11 to 15 of the timestamp give "HH:mm". The first slot says "NOW"
                // only for live data.
                val label = if (i == 0 && live) "NOW" else hourTimes.optString(index).drop(11).take(5)
                // The first slot uses the current reading rather than the hourly forecast. Missing
                // hourly values fall back to an en dash and to code 3.
                val tempLabel = if (i == 0) "$temp\u00b0" else degreesAt(temps, index) ?: "\u2013"
                val icon = if (i == 0) weatherIcon(code, isDay)
                    else weatherIcon(codes?.optInt(index, 3) ?: 3, (dayFlags?.optInt(index, 1) ?: 1) == 1)
                hours.put(JSONObject().put("t", label).put("temp", tempLabel).put("k", icon))
            }
        }
        val days = JSONArray()
        val dates = daily?.optJSONArray("time")
        val highs = daily?.optJSONArray("temperature_2m_max")
        val lows = daily?.optJSONArray("temperature_2m_min")
        val dayCodes = daily?.optJSONArray("weather_code")
        if (dates != null) {
            val parser = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val dayName = SimpleDateFormat("EEE", Locale.ENGLISH)
            // At most five days. Day 0 is labelled "Today", and an unparseable date gives an empty
            // label.
            for (i in 0 until min(5, dates.length())) {
                val dayCode = dayCodes?.optInt(i, 3) ?: 3
                val label = if (i == 0) "Today"
                    else runCatching { dayName.format(parser.parse(dates.optString(i))!!) }.getOrDefault("")
                days.put(
                    JSONObject().put("d", label).put("k", weatherIcon(dayCode, true)).put("c", weatherDescription(dayCode))
                        .put("hi", degreesAt(highs, i) ?: "\u2013")
                        .put("lo", degreesAt(lows, i) ?: "\u2013")
                )
            }
        }
        val feelsLike = current.optDouble("apparent_temperature").roundToInt()
        val humidity = current.optDouble("relative_humidity_2m").roundToInt()
        val wind = current.optDouble("wind_speed_10m").roundToInt()
        val windDirection = current.optDouble("wind_direction_10m", 0.0)
        val high = degreesAt(highs, 0)
        val low = degreesAt(lows, 0)
        val uv = daily?.optJSONArray("uv_index_max")?.optDouble(0)?.takeIf { !it.isNaN() }
        val extra = JSONObject().put("icon", weatherIcon(code, isDay)).put("hourly", hours).put("daily", days)
        return Wx(temp, feelsLike, humidity, wind, windDirection, code, high, low, uv, visibilityKm, extra)
    }

    fun prayerCountdown(loc: GeoPoint): PrayerSchedule {
        HealthLog.setHealth("prayer", "ok")
        val now = Calendar.getInstance()
        // The offset in milliseconds becomes fractional hours. For example, 14 400 000 ms gives
        // 4.0.
        val tzHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3.6E6
        val times = PrayerCalculator.calculate(now, loc.lat, loc.lng, tzHours)
        // The current time as fractional hours. For example, 13:30:00 gives 13.5.
        val hour = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0 +
            now.get(Calendar.SECOND) / 3600.0
        val list = listOf(
            "fajr" to times.fajr, "dhuhr" to times.dhuhr, "asr" to times.asr,
            "maghrib" to times.maghrib, "isha" to times.isha
        )
        // Finds the first prayer still ahead. For example, with dhuhr at 12.3 and asr at 15.6, at
        // 13.5 it picks asr.
        val index = list.indexOfFirst { it.second > hour }
        // After isha the next prayer is tomorrow's fajr.
        val next = if (index >= 0) list[index] else {
            val tomorrow = now.clone() as Calendar
            tomorrow.add(Calendar.DAY_OF_MONTH, 1)
            "fajr" to PrayerCalculator.calculate(tomorrow, loc.lat, loc.lng, tzHours).fajr + 24.0
        }
        val (name, at) = next
        // The start of the current interval. Before fajr it is today's isha minus 24, and after
        // isha it is today's isha.
        var previous = times.isha
        if (index > 0) {
            previous = list[index - 1].second
        } else if (index == 0) {
            previous -= 24.0
        }
        // For example, (13.5 - 12.3) / (15.6 - 12.3) ≈ 0.36. Minutes left: 2.1 h gives 126, shown
        // as "2h 06m".
        val progress = ((hour - previous) / (at - previous)).coerceAtLeast(0.0)
        val minutes = ((at - hour) * 60).roundToInt().coerceAtLeast(0)
        val remaining = if (minutes >= 60) String.format(Locale.ENGLISH, "%dh %02dm", minutes / 60, minutes % 60)
            else "${minutes}m"
        // Wraps past midnight. For example, tomorrow's fajr at 5.0 + 24 gives 1740 minutes, so 29
        // % 24 = 5 and the clock reads "05:00".
        val total = (at * 60).roundToInt()
        val clock = String.format("%02d:%02d", total / 60 % 24, total % 60)
        return PrayerSchedule(times, name, clock, remaining, progress)
    }

    fun pushMediaState() {
        val kind = b_2.a
        val player: Player? = when (kind) {
            "tv" -> media.player
            "radio" -> media.mediaHolder.controller
            else -> null
        }
        val error = player?.playerError != null
        val state = JSONObject().put("kind", kind ?: JSONObject.NULL)
            .put("url", b_2.b)
            .put("title", b_2.c)
            .put("sub", b_2.d)
            .put("playing", player != null && player.isPlaying)
            .put("buffering", kind != null && !error &&
                (player == null || player.playWhenReady && player.playbackState == Player.STATE_BUFFERING))
            .put("error", error)
            .put("picture", kind == "tv" && media.active)
            .put("fullscreen", media.fullScreen)
            .put("last", if (kind == null) media.title else "")
        mediaState = state.toString()
        HealthLog.setHealth("media", "channels=${media.tvChannels.value.size} stations=${media.radioChannels.value.size}")
        // mediaState is refreshed even after destroy, so the remote still sees it. Only the
        // WebView calls are skipped.
        if (isDestroyed) return
        val page = pageNameOf(web.url)
        if (page == "Media.html") {
            web.evaluateJavascript("window.MoMedia&&MoMedia.onState($state);", null)
        } else if (page == "Main.html") {
            // The Main tile is updated on a worker thread. The Media page receives the state
            // object directly.
            thread { updateMediaTile(state) }
        }
    }

    fun updateAdhanButton(playing: Boolean) {
        if (!isCurrentPage("Prayer.html")) return
        val label = if (playing) "STOP ADHAN" else "PLAY ADHAN NOW"
        val icon = if (playing) "M6 6h12v12H6z" else "M8 5v14l11-7z"
        // Replaces the button's trailing text node and its SVG path. A missing button leaves the
        // page unchanged.
        web.evaluateJavascript(
            "(function(){var b=document.querySelector('[data-mo-action=\"adhan\"]');if(!b)return;" +
            "var t=b.lastChild;if(t&&t.nodeType===3)t.textContent='" + label + "';" +
            "var s=b.querySelector('svg path');if(s)s.setAttribute('d','" + icon + "');})();", null
        )
    }

    fun pushVolume() {
        val view = web
        val audio = media.audioManager
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble()
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        view.evaluateJavascript(
            "(function(){var v=document.querySelectorAll('[data-mo-volume]');for(var i=0;i<v.length;i++)" +
            "if(v[i].firstElementChild)v[i].firstElementChild.style.width='" +
            (volume / max.coerceAtLeast(1) * 100).roundToInt() + "%';})();", null
        )
    }

    fun openMediaSearch(query: String) {
        // Direct path: sets the search box and fires a bubbling input event so the page's
        // listeners react. JSONObject.quote turns the query into a safe JS string literal.
        if (pendingSearch == null && isCurrentPage("Media.html")) {
            web.evaluateJavascript(
                "(function(t){var e=document.querySelector('[data-m=\"search\"]');if(!e)return;" +
                "e.value=t;e.dispatchEvent(new Event('input',{bubbles:true}));})(" +
                JSONObject.quote(query) + ");", null
            )
            return
        }
        // The search runs once the media page has loaded.
        val alreadyPending = pendingSearch != null
        // Later calls only replace the query, and the page is loaded once. navigateTo runs the
        // query when the media page is reached.
        pendingSearch = query
        if (!alreadyPending) web.loadUrl("file:///android_asset/ui/Media.html")
    }

    /** A server address: the "mo_settings" preference, else its default from the resources. */
    fun setting(key: String, default: Int): String =
        getSharedPreferences("mo_settings", 0).getString(key, null) ?: getString(default)

    fun versionName(): String = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""

    @Throws(IOException::class)
    fun fetchText(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        try {
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /** Reads the update description; a newer version than this one shows the prompt. */
    fun checkForUpdate() {
        val url = setting("update_url", R.string.update_url)
        if (url.isBlank()) return
        try {
            val json = JSONObject(fetchText(url))
            val notes = json.optJSONArray("notes") ?: JSONArray()
            val info = UpdateInfo(
                json.getLong("versionCode"), json.optString("versionName"), json.getString("apkUrl"),
                (0 until notes.length()).map { notes.optString(it) }, json.optBoolean("mandatory")
            )
            HealthLog.setHealth("update", "offered ${info.versionCode}, running ${versionCode()}")
            if (info.versionCode > versionCode()) runOnUiThread(ActionRunnable(this, info, 9))
        } catch (t: Throwable) {
            HealthLog.log("warn", "update", t.message ?: "check failed")
        }
    }

    /** Fetches the forecast once at start, so the kept reply fills the pages at once. */
    fun prefetchWeather() = loadWeather { _, _, _ -> }

    /** Parses both channel lists off the UI thread, so the media page and the remote list them at once. */
    fun bootstrap() {
        runCatching { media.tvChannels.value.size + media.radioChannels.value.size }
            .onSuccess { HealthLog.log("info", "media", "$it channels and stations") }
            .onFailure { HealthLog.log("warn", "media", it.message ?: "lists") }
    }

    /** Takes a fresh fix and keeps it, so prayer times, weather and the place follow the car. */
    fun syncTime() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val fix = try { findLocation(lm) } catch (t: Throwable) { null }
        if (fix != null) saveLocation(GeoPoint(fix.latitude, fix.longitude))
    }

    /** Fills the Main page's prayer tile and place. */
    fun fetchMainTiles() {
        val loc = currentLocation()
        val prayer = prayerCountdown(loc)
        runOnPage("Main.html", buildFillScript(mapOf(
            "next-name" to prayer.nextKey.uppercase(), "next-time" to prayer.title,
            "next-left" to prayer.countdown, "place" to resolvePlace(loc).label
        )))
    }

    /**
     * Fetches the forecast for currentLocation() and hands it to callback with the place and its
     * update time. The last good reply is kept; when the server cannot be reached, that reply is
     * parsed as not live, and with none the callback gets null.
     */
    fun loadWeather(callback: (Wx?, GeoPoint, Long) -> Unit) {
        val loc = currentLocation()
        val kept = getSharedPreferences("mo_weather", 0)
        val url = setting("weather_url", R.string.weather_url) + "?latitude=${loc.lat}&longitude=${loc.lng}" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m,is_day,weather_code," +
            "wind_speed_10m,wind_direction_10m&hourly=temperature_2m,weather_code,is_day,visibility" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min,uv_index_max&timezone=auto&forecast_days=6"
        var time = System.currentTimeMillis()
        val wx = try {
            val text = fetchText(url)
            parseWeather(JSONObject(text), true).also { kept.edit().putString("json", text).putLong("time", time).apply() }
        } catch (t: Throwable) {
            HealthLog.log("warn", "weather", t.message ?: "fetch failed")
            time = kept.getLong("time", 0L)
            kept.getString("json", null)?.let { runCatching { parseWeather(JSONObject(it), false) }.getOrNull() }
        }
        callback(wx, loc, time)
    }

    /** Fills the Main page's weather tile. */
    fun updateWeatherTile(wx: Wx?, loc: GeoPoint, time: Long) {
        runOnPage("Main.html", buildFillScript(mapOf(
            "wx-temp" to (wx?.let { "${it.temperature}\u00b0" } ?: "\u2013"),
            "wx-cond" to (wx?.let { weatherDescription(it.weatherCode) } ?: "Offline"),
            "wx-icon" to (wx?.json?.optString("icon") ?: "cloud"),
            "wx-place" to resolvePlace(loc).name
        )))
    }

    fun fillWeather(wx: Wx?, loc: GeoPoint, time: Long) = stateHolder.fillWeather(wx, loc, time)

    /** Fills Prayer.html: the five times, the next prayer, what remains, the progress, place and date. */
    fun loadPrayer() {
        val loc = currentLocation()
        val schedule = prayerCountdown(loc)
        val times = schedule.entry
        val data = mutableMapOf<String, Any?>(
            "next-name" to schedule.nextKey.uppercase(), "next-ar" to prayerNames[schedule.nextKey],
            "next-time" to schedule.title, "remaining" to schedule.countdown,
            "place" to resolvePlace(loc).label, "hijri" to hijriDate()
        )
        for ((key, at) in listOf("fajr" to times.fajr, "dhuhr" to times.dhuhr, "asr" to times.asr,
            "maghrib" to times.maghrib, "isha" to times.isha)) {
            val total = (at * 60).roundToInt()
            data[key] = String.format(Locale.ENGLISH, "%02d:%02d", total / 60 % 24, total % 60)
            data["$key-ar"] = prayerNames[key]
        }
        runOnPage("Prayer.html", buildFillScript(data) +
            "(function(){var p=document.querySelector('[data-progress]');if(p&&p.firstElementChild)" +
            "p.firstElementChild.style.width='" + (min(schedule.delaySeconds, 1.0) * 100).roundToInt() + "%';})();")
    }

    /** Fills the Main page's media tile from a pushed state. */
    fun updateMediaTile(state: JSONObject) {
        val current = !state.isNull("kind")
        val word = when {
            !current -> ""
            state.optBoolean("error") -> "ERROR"
            state.optBoolean("buffering") -> "BUFFERING"
            state.optBoolean("playing") -> "PLAYING"
            else -> "PAUSED"
        }
        val last = state.optString("last")
        runOnPage("Main.html", buildFillScript(mapOf(
            "m-title" to if (current) state.optString("title") else "Nothing playing",
            "m-sub" to if (current) state.optString("sub") else if (last.isEmpty()) "" else "LAST: $last",
            "m-state" to word
        )))
    }

    fun remoteStatus(): JSONObject = stateHolder.remoteStatus() as JSONObject

    fun remoteCommand(name: String, params: Map<String, String>): Any = stateHolder.remoteCommand(name, HashMap(params))

    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(android.view.WindowInsets.Type.systemBars())
                // Swiping shows the bars for a short while, after which they hide again.
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The bars can show again while focus is away, so they are hidden each time the window
        // regains focus.
        if (hasFocus) hideSystemBars()
    }
}
