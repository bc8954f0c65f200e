/*
 * The app's diagnostic log and health states. log() keeps the newest 200 entries, each with a
 * rising sequence number, and saves them to logFile as the JSON array that MainActivity.onCreate
 * reads back. setHealth() keeps the current state of each area for the diagnostics view and report.
 */
package report

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentSkipListMap

object HealthLog {
    @Volatile var initialized = false
    var logFile: File? = null
    /** Oldest first. */
    val entries = ArrayDeque<JSONObject>()
    var lastSeq = 0L
    val health = ConcurrentSkipListMap<String, String>()

    @Synchronized
    fun log(level: String, tag: String, msg: String) {
        entries.add(
            JSONObject().put("seq", ++lastSeq).put("time", System.currentTimeMillis())
                .put("level", level).put("tag", tag).put("msg", msg)
        )
        while (entries.size > 200) entries.removeFirst()
        logFile?.let { runCatching { it.writeText(JSONArray(entries).toString()) } }
    }

    fun setHealth(key: String, value: String) {
        health[key] = value
    }

    /** The health states and the entries, oldest first, as the diagnostics view and report show them. */
    @Synchronized
    fun snapshot(): JSONObject = JSONObject().put("health", JSONObject(health as Map<*, *>)).put("entries", JSONArray(entries))
}
