package com.dalvatec.wirebot

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uploads error reports to the licence server: uncaught crashes (recorded
 * synchronously, flushed on the next launch) and errors passed to [report].
 *
 * A report carries: the error's own text and stack trace (redacted), which
 * source raised it, the app + Android + device versions, and this device's
 * licence id. Every stack trace and message is run through [redactSecrets]
 * before it is queued.
 *
 * Reports queue durably (SharedPreferences, capped at 50 — oldest dropped)
 * and are flushed by a single-threaded executor so they are sent in order.
 */
class ErrorReporter private constructor(context: Context) {

    private val context: Context = context.applicationContext
    private val prefs by lazy {
        context.getSharedPreferences("wirebot_errors", Context.MODE_PRIVATE)
    }
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    private var installed = false

    /** Enabled by default. */
    fun isEnabled(): Boolean = prefs.getBoolean(ENABLED_KEY, true)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(ENABLED_KEY, enabled).apply()
        // Clearing runs on the executor, so it lands after any flush already queued there; a
        // report recorded after this call is not sent while reporting stays disabled.
        if (!enabled) executor.execute { writeQueue(JSONArray(), durable = false) }
    }

    /** Install the global crash handler once, at launch, and flush any
     *  reports queued by a previous run (including a crash). */
    @Synchronized
    fun install() {
        // Later calls must not chain a second handler onto the first, so they only flush.
        if (installed) { flush(); return }
        installed = true
        // The previous handler is kept so the platform's normal crash handling still runs after
        // the report is written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                if (isEnabled()) {
                    // Commit synchronously — the process is dying and an async
                    // apply may never reach disk.
                    enqueue(record("crash", "uncaught",
                        describe(error), stackOf(error)), durable = true)
                }
            } catch (e: Throwable) {
                // Never let the reporter mask the crash.
                Log.w(TAG, "could not record crash: $e")
            }
            // With no earlier handler, the process is killed here so it does not linger after an
            // uncaught error.
            if (previous != null) previous.uncaughtException(thread, error)
            else Process.killProcess(Process.myPid())
        }
        // This sends reports left by an earlier run, including one written by the crash handler
        // just before that process died.
        flush()
    }

    /**
     * Record an error and try to upload it.
     * @param source  which screen/phase raised it
     * @param message short description of what failed
     * @param err     the throwable, if there is one
     */
    fun report(source: String, message: String, err: Throwable? = null) {
        if (!isEnabled()) return
        try {
            enqueue(record("error", source,
                if (err != null) "$message: ${describe(err)}" else message,
                if (err != null) stackOf(err) else ""))
            flush()
        } catch (e: Throwable) {
            Log.w(TAG, "could not record error: $e")
        }
    }

    /**
     * Anonymous run stats → POST /api/run-stats: the run kind, the delay
     * chosen, how many contacts and how long the run took. NEVER sends
     * message text, contacts or any token.
     */
    fun reportRun(kind: String, delayMs: Int, contacts: Int, seconds: Int) {
        // Runs with no contacts are not reported at all.
        if (!isEnabled() || contacts <= 0) return
        executor.execute {
            try {
                // Any kind other than "test" is sent as "send", so the server only ever sees those
                // two values.
                val stats = JSONObject()
                    .put("kind", if (kind == "test") "test" else "send")
                    .put("delayMs", delayMs)
                    .put("contacts", contacts)
                    .put("seconds", seconds)
                // This is posted on the same executor as error flushes, so it never overlaps an
                // upload and stays in call order.
                LicenseManager.http("POST", LicenseManager.API_BASE + "/api/run-stats",
                    stats.toString())
            } catch (e: Throwable) {
                Log.w(TAG, "run-stats post failed: $e")
            }
        }
    }

    /** Try to upload what is queued. Safe to call any time; runs on the
     *  single-thread executor so calls never overlap. */
    fun flush() { executor.execute { try { send() } catch (e: Throwable) { Log.w(TAG, "flush failed: $e") } } }

    /**
     * "_id" is used only on this device to match accepted reports and is stripped before upload.
     * Redaction runs before truncation, so a secret cut by the length cap has already been
     * replaced.
     */
    private fun record(kind: String, source: String, message: String, stack: String): JSONObject =
        JSONObject()
            .put("_id", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("source", source)
            .put("message", redact(message).take(MAX_MESSAGE_CHARS))
            .put("stack", redact(stack).take(MAX_STACK_CHARS))
            .put("versionName", BuildConfig.VERSION_NAME)
            .put("versionCode", BuildConfig.VERSION_CODE)
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("model", Build.MANUFACTURER + " " + Build.MODEL)
            .put("deviceId", LicenseManager.get(context).deviceId())
            .put("at", System.currentTimeMillis())

    private fun redact(text: String): String = redactSecrets(text)

    private fun describe(err: Throwable): String {
        val name = err.javaClass.name
        val message = err.message
        return if (!message.isNullOrBlank()) "$name: $message" else name
    }

    private fun stackOf(err: Throwable): String {
        val writer = StringWriter()
        PrintWriter(writer).use { err.printStackTrace(it) }
        return writer.toString()
    }

    /**
     * Corrupt stored JSON reads as an empty queue, and the next write replaces it.
     */
    private fun queue(): JSONArray =
        try { JSONArray(prefs.getString(QUEUE_KEY, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }

    /**
     * commit() blocks until the data is on disk, while apply() writes in the background.
     */
    private fun writeQueue(arr: JSONArray, durable: Boolean) {
        val editor = prefs.edit().putString(QUEUE_KEY, arr.toString())
        if (durable) editor.commit() else editor.apply()
    }

    /**
     * Synchronized because the crash thread, callers of report and the executor's drop all read,
     * modify and rewrite the same preference.
     */
    @Synchronized
    private fun enqueue(rec: JSONObject, durable: Boolean = false) {
        val arr = queue()
        val kept = JSONArray()
        // Keeps at most MAX_QUEUED - 1 of the newest entries. For example, with 50 queued, start =
        // 1 and entries 1..49 are kept, so adding the new one brings the total back to 50.
        val start = maxOf(0, arr.length() - (MAX_QUEUED - 1))
        for (i in start until arr.length()) kept.put(arr.get(i))
        kept.put(rec)
        writeQueue(kept, durable)
    }

    @Synchronized
    private fun drop(sentIds: Set<String>) {
        // Entries that are not objects are discarded. Records queued during the upload are not in
        // sentIds, so they survive.
        val arr = queue(); val kept = JSONArray()
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (r.optString("_id") !in sentIds) kept.put(r)
        }
        writeQueue(kept, durable = false)
    }

    private fun send() {
        if (!isEnabled()) return
        val arr = queue()
        if (arr.length() == 0) return
        val (batch, sendIds) = selectBatch(arr)
        // The batch is empty only when none of the first BATCH entries is an object, and then the
        // whole queue is cleared.
        if (batch.length() == 0) {
            Log.w(TAG, "queue held ${arr.length()} unusable entries — discarding")
            writeQueue(JSONArray(), durable = false)
            return
        }
        val resp = LicenseManager.http(
            "POST", LicenseManager.API_BASE + "/api/errors",
            JSONObject().put("reports", batch).toString())
        // A response that is not JSON throws into flush's catch. Either way the queue stays intact
        // for a later flush.
        if (!JSONObject(resp).optBoolean("ok")) {
            Log.w(TAG, "errors not accepted: ${resp.take(200)}")
            return
        }
        drop(sendIds)
        // Posting a new task rather than looping lets other queued work run between batches.
        if (queue().length() > 0) flush()
    }

    companion object {
        private const val TAG = "WireBotErrors"
        private const val ENABLED_KEY = "enabled"
        private const val QUEUE_KEY = "queue"
        private const val MAX_QUEUED = 50
        private const val BATCH = 20
        private const val MAX_MESSAGE_CHARS = 300
        private const val MAX_STACK_CHARS = 4000
        /**
         * 49152 bytes is 48 KiB.
         */
        private const val MAX_BATCH_BYTES = 49152

        /**
         * The user-facing disclosure. It names WHAT is sent and what is NOT.
         */
        const val DISCLOSURE =
            "Sends a short report to the licence server when the app crashes or the automation hits a fault: the error text and stack, app version, Android version, device model and this device's licence id. It also sends anonymous run stats \u2014 the delay you chose, how many contacts, and how long the run took \u2014 used only to show average time per contact. Never your message, your contacts or your Wire session."

        @Volatile private var instance: ErrorReporter? = null
        /** Shared instance. */
        fun get(context: Context): ErrorReporter =
            instance ?: synchronized(this) {
                instance ?: ErrorReporter(context).also { instance = it }
            }

        /**
         * Select up to [BATCH] queued entries within a serialized-size budget
         * of [MAX_BATCH_BYTES], stripping the local-only "_id" so it isn't
         * sent. Returns the batch and the ids it contains (only those are
         * dropped once accepted). An oversized FIRST entry is still sent alone.
         */
        internal fun selectBatch(arr: JSONArray): Pair<JSONArray, Set<String>> {
            val batch = JSONArray(); val sendIds = HashSet<String>()
            var bytes = 0
            for (i in 0 until minOf(arr.length(), BATCH)) {
                val r = arr.optJSONObject(i) ?: continue
                // The record is re-parsed into a copy so removing "_id" leaves the queued record
                // untouched.
                val copy = JSONObject(r.toString()); copy.remove("_id")
                // The +1 covers the comma between array elements. For example, a 999-byte record
                // counts as 1000.
                val w = copy.toString().toByteArray(Charsets.UTF_8).size + 1
                // Selection stops at the first record that does not fit instead of skipping it,
                // which keeps the order. The first record is always taken.
                if (batch.length() > 0 && bytes + w > MAX_BATCH_BYTES) break
                // A record without "_id" adds "" to the set, so drop then removes every entry
                // lacking an id.
                bytes += w; sendIds.add(r.optString("_id")); batch.put(copy)
            }
            return batch to sendIds
        }
    }
}
