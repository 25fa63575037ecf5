package com.dalvatec.wirebot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the WireBot payment/license API and verifies ECDSA-signed,
 * device-bound license tokens fully offline against [PUBLIC_KEY_B64].
 */
class LicenseManager private constructor(context: Context) {

    data class Plan(val id: String, val label: String, val price: Double, val days: Int,
                    val duration: String)   // human-readable duration, e.g. "1 month"
    /** [currency] is the unit the plan prices are given in. */
    data class Plans(val currency: String, val list: List<Plan>)
    data class Coin(
        val id: String, val label: String, val ticker: String, val name: String,
        val network: String,
        val icon: String, val networkIcon: String,    // logo URLs from /api/coins
    ) {
        /** Case-insensitive match on ticker, name or network (and on id as given) — the picker's filter/search. */
        fun matches(q: String): Boolean {
            // A blank or whitespace-only query matches every coin.
            val s = q.trim().lowercase()
            return s.isEmpty() || ticker.lowercase().contains(s) ||
                name.lowercase().contains(s) || network.lowercase().contains(s) || id.contains(s)
        }
    }
    data class Invoice(
        val orderId: String, val fromCoin: String, val coinLabel: String,
        val depositAddress: String, val sendAmount: String,
        /** Epoch-ms deadline for this deposit to arrive — 0 when unknown. */
        val expiresAtMs: Long = 0L,
    ) {
        fun toJson(): String = JSONObject()
            .put("orderId", orderId).put("fromCoin", fromCoin).put("coinLabel", coinLabel)
            .put("depositAddress", depositAddress).put("sendAmount", sendAmount)
            .put("expiresAt", expiresAtMs).toString()
        companion object {
            fun fromJson(raw: String): Invoice? = try {
                val j = JSONObject(raw)
                val from = j.optString("fromCoin")
                // Only orderId is required, and a record without it reads as null.
                Invoice(
                    j.getString("orderId"), from, j.optString("coinLabel", from.uppercase()),
                    j.optString("depositAddress"), j.optString("sendAmount"),
                    j.optLong("expiresAt", 0L),
                )
            } catch (e: Exception) { null }
        }
    }
    /**
     * isActive multiplies exp by 1000 to compare it with epoch milliseconds.
     */
    data class LicenseInfo(val plan: String, val exp: Long)     // exp = epoch seconds, -1 = lifetime

    /** Outcome of a verify call — distinguishes "not paid yet" from server/network trouble. */
    sealed class Status {
        object Paid : Status()
        /** @param expiresAtMs the deadline the server reported for the invoice, 0 when unknown. */
        class Pending(val detail: String, val expiresAtMs: Long = 0L): Status()  // not settled yet — safe to show to the user
        object Failed : Status()          // payment failed / expired
        object Revoked : Status()         // the order exists but its licence has been revoked
        object Unknown : Status()         // the server doesn't know this order — stop polling
        class Unusable(val testMode: Boolean) : Status()  // paid & issued, but the app can't accept the licence
        object NetworkError : Status()    // transient — keep polling
    }

    /**
     * The singleton holds the application context, so no Activity passed to get() is kept alive by
     * it.
     */
    private val context = context.applicationContext
    private val prefs by lazy { context.getSharedPreferences("wirebot_license", Context.MODE_PRIVATE) }
    /** One background worker for every server call. */
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Every callback is posted here, so callers get results on the main thread even though the
     * work runs on the executor.
     */
    private val main = Handler(Looper.getMainLooper())

    private val publicKey: PublicKey by lazy {
        // Parsed once, on the first verify. A failure here throws inside verify and is reported as
        // "unreadable".
        KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
    }

    // Fallback only until the first successful /api/plans fetch is cached.
    private val defaultPlans = Plans("USDT", listOf(
        Plan("month", "1 month", 9.99, 31, "1 month"),
        Plan("year", "1 year", 49.99, 366, "1 year"),
        Plan("life", "Lifetime", 99.99, -1, "lifetime"),
    ))

    /**
     * ANDROID_ID when the device provides one; otherwise a random id generated once
     * and kept in the private SharedPreferences file.
     */
    fun deviceId(): String {
        @Suppress("HardwareIds")
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId

        val stored = prefs.getString("fallback_device_id", null)
        if (stored != null) return stored
        // 8 random bytes give a 16-character hex id.
        val bytes = ByteArray(8).also { SecureRandom().nextBytes(it) }
        // "%02x" on a negative Byte adds 256 (for example -1 gives "ff"), so every byte is exactly
        // two characters.
        val generated = bytes.joinToString("") { byte -> "%02x".format(byte) }
        prefs.edit().putString("fallback_device_id", generated).apply()
        return generated
    }

    // ── Offline token verification ──────────────────────────────────────────────

    // The last token that verified, with its parsed licence. Keyed on the exact token
    // string, so a different token always re-verifies.
    @Volatile private var verified: Pair<String, LicenseInfo>? = null

    fun verifyToken(token: String): LicenseInfo? = verify(token).first

    /** Verify a token, and when it's refused say WHY — the reason goes into the error
     *  report. Test-branded tokens are never accepted. */
    private fun verify(token: String): Pair<LicenseInfo?, String> {
        // Called on every PRO gate via isPremium() → currentLicense(), so reuse the cache.
        verified?.let { (cachedToken, info) -> if (token == cachedToken) return info to "" }

        // The token is "payload.signature", and any other number of dots is refused before
        // decoding.
        val parts = token.split(".")
        if (parts.size != 2) return null to "malformed"
        return try {
            // Both halves are URL-safe Base64 without padding or line breaks.
            val payload = Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val sig     = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

            val sigInstance = Signature.getInstance("SHA256withECDSA")
            sigInstance.initVerify(publicKey)
            sigInstance.update(payload)
            // The signature is checked before the payload is parsed, so no field of an unsigned
            // payload is ever read.
            if (!sigInstance.verify(sig)) return null to "bad signature"          // not paid-issued

            val obj = JSONObject(String(payload, Charsets.UTF_8))
            // deviceId() never returns a blank value, so a payload without "deviceId" (optString
            // gives "") never matches.
            if (obj.optString("deviceId") != deviceId()) return null to "device mismatch"  // not bound to this device
            // This runs only after the signature and device checks, so a test token is refused
            // even though it verified.
            if (obj.optBoolean("test")) return null to "test-branded"     // signed, but a test token
            val info = LicenseInfo(obj.getString("plan"), obj.getLong("exp"))
            // Only a fully accepted token is cached, so a refused token goes through the whole
            // check again on every call.
            verified = token to info
            info to ""
        } catch (e: Exception) { android.util.Log.w(TAG, "token verification failed: $e"); null to "unreadable (${e.javaClass.simpleName})" }
    }

    /** Cheap read of whether a token is test-branded, WITHOUT verifying — used only to
     *  word the diagnosis in the report, never to trust it. */
    private fun isTestBranded(token: String): Boolean = try {
        // With no dot, substringBefore returns the whole token, which then fails to decode or
        // parse and gives false.
        val payload = Base64.decode(token.substringBefore('.'), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        JSONObject(String(payload, Charsets.UTF_8)).optBoolean("test")
    } catch (e: Exception) { false }

    /** Returns the stored license if its token still verifies, else null. */
    fun currentLicense(): LicenseInfo? {
        val token = prefs.getString("token", null) ?: return null
        val (info, why) = verify(token)
        // A stored token that no longer verifies is reported rather than left silent.
        if (info == null) reportStoredTokenRefused(token, why)
        return info
    }

    /**
     * Reported once per token: this runs on every gated call site, so without the dedupe a
     * single bad licence would be reported on every call.
     */
    private fun reportStoredTokenRefused(token: String, why: String) {
        // This is String.hashCode, which is deterministic across runs and can be compared with the
        // stored value.
        val fingerprint = token.hashCode().toString()
        // Only the latest refused fingerprint is kept, so a different refused token is reported
        // again.
        if (prefs.getString("reported_refused", null) == fingerprint) return
        prefs.edit().putString("reported_refused", fingerprint).apply()
        android.util.Log.e(TAG, "stored licence token no longer verifies: $why")
        ErrorReporter.get(context).report("license", "stored licence token no longer verifies: $why")
    }

    /**
     * Each call reads the stored token, verifies it (usually from cache), and may write last_seen
     * through isActive.
     */
    fun isPremium(): Boolean = currentLicense()?.let { isActive(it) } == true

    // ── Tier policy rules ───────────────────────────────────────────────────────
    // Free requests outside 1..FREE_CONTACT_LIMIT fall back to FREE_CONTACT_LIMIT.
    fun effectiveMax(requested: Int): Int =
        if (isPremium()) requested else if (requested in 1..FREE_CONTACT_LIMIT) requested else FREE_CONTACT_LIMIT
    fun minDelayMs(): Int = if (isPremium()) PREMIUM_MIN_DELAY_MS else FREE_MIN_DELAY_MS
    /**
     * For free users 999 is refused and 1000 allowed. For premium users 500 is the floor.
     */
    fun delayAllowed(ms: Int): Boolean = ms >= minDelayMs()
    fun resumeEnabled(): Boolean = isPremium()   // free = no save/resume

    /** exp is in epoch seconds; -1 means lifetime. */
    fun isActive(lic: LicenseInfo): Boolean =
        lic.exp == -1L || lic.exp * 1000 > tamperResistantNow()

    /**
     * Current time, guarded against clock rollback: the latest time seen is kept in
     * "last_seen", and when the clock is more than [CLOCK_ROLLBACK_TOLERANCE_MS] behind
     * it, that remembered time is used instead.
     */
    private fun tamperResistantNow(): Long {
        val now = System.currentTimeMillis()
        val lastSeen = prefs.getLong("last_seen", 0L)
        // last_seen is written only when the clock is more than five minutes past it, so the
        // stored value only moves forward and a rolled-back clock never lowers it.
        if (now > lastSeen + LAST_SEEN_WRITE_INTERVAL_MS) {
            prefs.edit().putLong("last_seen", now).apply()
        }
        // A backwards drift within the tolerance is accepted as-is.
        return if (lastSeen - now > CLOCK_ROLLBACK_TOLERANCE_MS) lastSeen else now
    }

    /**
     * Keeps [tamperResistantNow]'s baseline current — written at most every
     * [LAST_SEEN_WRITE_INTERVAL_MS].
     */
    fun touchLastSeen() {
        tamperResistantNow()
    }

    /**
     * Save a handed-in token after client-side signature verification. The token
     * was signed for THIS device, so a valid one from another device fails
     * verification and isn't stored. Returns the parsed license, or null if it
     * doesn't verify.
     */
    fun saveToken(token: String): LicenseInfo? {
        val lic = verifyToken(token) ?: return null
        // Only a verified token is written. The order id is recorded separately, through
        // rememberLicenseOrder in the postOrder callbacks.
        prefs.edit().putString("token", token).apply()
        return lic
    }

    /**
     * The order that issued [currentLicense]'s token — a different thing from
     * [pendingOrderId], which tracks a payment still waiting to settle. Remembered so
     * [revalidate] can confirm a premium licence still stands. Null when none was saved.
     */
    fun licenseOrderId(): String? = prefs.getString("license_order_id", null)

    private fun rememberLicenseOrder(orderId: String) {
        prefs.edit().putString("license_order_id", orderId).apply()
        // A licence's order is also added to the known order ids.
        rememberOrderId(orderId)
    }

    /**
     * Order ids this install has created or settled, newest first.
     */
    fun knownOrderIds(): List<String> = try {
        // A corrupted "order_ids" value falls through to the catch and reads as an empty list.
        val array = JSONArray(prefs.getString("order_ids", "[]") ?: "[]")
        List(array.length()) { i -> array.getString(i) }
    } catch (e: Exception) { emptyList() }

    private fun rememberOrderId(orderId: String) {
        // Empty ids are never stored.
        if (orderId.isEmpty()) return
        val ids = knownOrderIds().toMutableList()
        // Removing first keeps each id once, so re-remembering an order only moves it to the
        // front.
        ids.remove(orderId)            // most-recent first
        ids.add(0, orderId)
        // Drops the oldest entries from the tail until at most MAX_REMEMBERED_ORDERS (10) remain.
        while (ids.size > MAX_REMEMBERED_ORDERS) ids.removeAt(ids.size - 1)
        prefs.edit().putString("order_ids", JSONArray(ids).toString()).apply()
    }

    /** Forget the stored licence only. */
    fun clearLicense() {
        // The cache is cleared together with the token, so a later saveToken of the same string
        // verifies again.
        verified = null      // the in-memory verify() cache, tied to the token string
        prefs.edit().remove("token").remove("license_order_id").apply()
    }

    fun pendingInvoice(): Invoice? = prefs.getString("pending", null)?.let { Invoice.fromJson(it) }
    fun pendingOrderId(): String? = pendingInvoice()?.orderId

    fun setPendingOrder(inv: Invoice) {
        // Every invoice this install creates is remembered in the known order ids.
        rememberOrderId(inv.orderId)
        prefs.edit().putString("pending", inv.toJson()).apply()
    }
    fun clearPendingOrder() { prefs.edit().remove("pending").apply() }

    // ── Server-driven plans & coins (cached) ────────────────────────────────────

    fun cachedPlans(): Plans = prefs.getString("plans_json", null)?.let { parsePlans(it) } ?: defaultPlans

    fun fetchPlans(cb: (Plans) -> Unit) {
        executor.execute {
            val plans = try {
                val raw = http("GET", "$API_BASE/api/plans")
                // The raw body is cached only when it parses, so plans_json always holds a list
                // that parsed once.
                parsePlans(raw)?.also { prefs.edit().putString("plans_json", raw).apply() }
                    ?: run {
                        ErrorReporter.get(context).report("license", "plan list from /api/plans unparseable")
                        null
                    }
            } catch (e: Exception) { android.util.Log.w(TAG, "fetchPlans failed: $e"); null }
            // The callback always runs on the main thread and always gets a list: the fresh one,
            // else the cache, else the defaults.
            main.post { cb(plans ?: cachedPlans()) }
        }
    }

    fun cachedCoins(): List<Coin> =
        prefs.getString("coins_json", null)?.let { parseCoins(it) } ?: emptyList()

    fun fetchCoins(cb: (List<Coin>) -> Unit) {
        executor.execute {
            val coins = try {
                val raw = http("GET", "$API_BASE/api/coins")
                parseCoins(raw)?.also { prefs.edit().putString("coins_json", raw).apply() }
                    ?: run {
                        ErrorReporter.get(context).report("license", "coin list from /api/coins unparseable")
                        null
                    }
            } catch (e: Exception) { android.util.Log.w(TAG, "fetchCoins failed: $e"); null }
            // On failure this falls back to cachedCoins(), which is empty until one fetch has
            // parsed.
            main.post { cb(coins ?: cachedCoins()) }
        }
    }

    private fun parsePlans(raw: String): Plans? = Companion.parsePlans(raw)

    private fun parseCoins(raw: String): List<Coin>? = Companion.parseCoins(raw)

    // ── Server calls (call off the main thread) ─────────────────────────────────

    /** [cb] receives the whole invoice, persisting it as the pending order first
     *  so it survives the app being closed mid-payment. */
    fun createInvoice(plan: String, fromCoin: String, cb: (Invoice?, String?) -> Unit) {
        executor.execute {
            try {
                val body = JSONObject().put("plan", plan).put("deviceId", deviceId()).put("fromCoin", fromCoin)
                // Slow call: uses the longer read timeout.
                val raw = http("POST", "$API_BASE/api/create-invoice", body.toString(), SLOW_CALL_TIMEOUT_MS)
                val o = JSONObject(raw)
                // The server's "error" field is checked before any required field is read, so its
                // message reaches the callback instead of a JSONException.
                if (o.has("error")) { main.post { cb(null, o.getString("error")) }; return@execute }
                val inv = Invoice(
                    orderId = o.getString("orderId"), fromCoin = o.optString("fromCoin", fromCoin),
                    coinLabel = o.optString("coinLabel", fromCoin.uppercase()),
                    depositAddress = o.getString("depositAddress"), sendAmount = o.getString("sendAmount"),
                    expiresAtMs = o.optLong("expiresAt", 0L),
                )
                // The invoice is persisted before the callback runs, so it is already stored when
                // the UI reacts.
                setPendingOrder(inv)
                main.post { cb(inv, null) }
            } catch (e: IOException) {
                // Only IOException (including readBounded's overflow) gives the "couldn't reach"
                // message. The empty-body IllegalStateException and JSON errors fall to the
                // reporting branch.
                android.util.Log.w(TAG, "createInvoice failed: $e")
                main.post { cb(null, "Couldn't reach the payment server") }
            } catch (e: Exception) {
                // A body that isn't shaped the way this app reads it — reported, and
                // answered with an error instead of a crash.
                android.util.Log.w(TAG, "createInvoice unreadable: $e")
                ErrorReporter.get(context).report("license", "unreadable create-invoice response", e)
                main.post { cb(null, "The payment server sent something this app couldn't read — try again later") }
            }
        }
    }

    /**
     * Posts [orderId] to [path] and maps the answer to a [Status]; [onPaid] runs
     * once a returned token has verified and been saved.
     */
    private fun postOrder(path: String, orderId: String, onPaid: (JSONObject) -> Unit, cb: (Status) -> Unit) {
        executor.execute {
            val status = try {
                val body = JSONObject().put("orderId", orderId).put("deviceId", deviceId())
                val raw  = http("POST", "$API_BASE$path", body.toString())
                val o = JSONObject(raw)
                when (o.optString("status")) {
                    "paid" -> {
                        val token = o.getString("token")
                        // Verify BEFORE claiming paid: a token must pass this device-bound
                        // signature check, so a wrong-network or relayed token is never trusted.
                        val stored = saveToken(token) != null
                        if (stored) { onPaid(o); Status.Paid }
                        else {
                            // Paid and issued, but this app can't accept the licence —
                            // reported with which path answered and whether the token
                            // says it was branded for test mode.
                            val testMode = isTestBranded(token)
                            ErrorReporter.get(context).report("license",
                                if (testMode) "server issued a test-branded token to a release build"
                                else "licence token failed signature verification")
                            android.util.Log.e(TAG, if (testMode)
                                "server token is branded test:true and this is a release build — the server is in a test mode (TEST_MODE/ANONEXCH_TEST) ($path)"
                            else
                                "server token failed signature verification — PUBLIC_KEY_B64 mismatch? ($path)")
                            Status.Unusable(testMode)
                        }
                    }
                    "pending"      -> {
                        // Remember a deadline learned while polling if the pending
                        // invoice didn't have one yet.
                        val expiresAtMs = o.optLong("expiresAt", 0L)
                        // This fills the deadline only when the pending invoice is this same order
                        // and has none yet, so a known deadline is never overwritten.
                        if (expiresAtMs > 0) pendingInvoice()
                            ?.takeIf { it.orderId == orderId && it.expiresAtMs == 0L }
                            ?.let { prefs.edit().putString("pending", it.copy(expiresAtMs = expiresAtMs).toJson()).apply() }
                        Status.Pending(o.optString("detail", "waiting"), expiresAtMs)
                    }
                    "failed"       -> Status.Failed
                    "revoked"      -> Status.Revoked
                    "unknown"      -> Status.Unknown
                    else -> {
                        // A response shaped none of the ways we read it — reported.
                        android.util.Log.w(TAG, "unreadable license response: ${raw.take(200)}")
                        ErrorReporter.get(context).report(
                            "license",
                            "unreadable response from $path: status='${o.optString("status").take(40)}' error='${o.optString("error").take(80)}'",
                        )
                        // Treated as transient, so polling goes on.
                        Status.NetworkError
                    }
                }
            } catch (e: Exception) { android.util.Log.w(TAG, "$path failed: $e"); Status.NetworkError }   // transient → keep polling
            main.post { cb(status) }
        }
    }

    /**
     * The pending order is cleared only when it is this order, so a newer pending payment is kept.
     */
    fun checkLicense(orderId: String, cb: (Status) -> Unit) = postOrder("/api/license", orderId, { rememberLicenseOrder(orderId); if (pendingOrderId() == orderId) clearPendingOrder() }, cb)

    // ── Restore purchase ────────────────────────────────────────────────────────

    /** Ask the server to (re)issue a licence for an already-PAID [orderId]. On Paid
     *  the token is verified + saved, and the order remembered so revalidation works. */
    fun restore(orderId: String, cb: (Status) -> Unit) =
        postOrder("/api/restore", orderId, { o -> rememberLicenseOrder(o.optString("orderId", orderId).ifEmpty { orderId }); clearPendingOrder() }, cb)

    // ── Revalidation ────────────────────────────────────────────────────────────

    /** Re-check the stored licence against the server and revoke locally on Revoked.
     *  Network errors leave the licence in place. */
    fun revalidate(cb: (Status) -> Unit = {}) {
        val orderId = licenseOrderId()
        // Both the token and its order id are needed, and without either there is nothing for the
        // server to confirm.
        if (prefs.getString("token", null) == null || orderId == null) {
            // Posted rather than called directly, so cb always runs later on the main thread, as
            // it does on the checkLicense path.
            main.post { cb(Status.Unknown) }    // nothing to revoke
            return
        }
        checkLicense(orderId) { status ->
            if (status is Status.Revoked) clearLicense()   // the only time a licence may be taken away
            cb(status)
        }
    }

    companion object {
        @Volatile private var instance: LicenseManager? = null

        fun get(context: Context): LicenseManager =
            instance ?: synchronized(this) {
                // Double-checked locking: the second null check stops two threads that both missed
                // the first from creating two instances.
                instance ?: LicenseManager(context).also { instance = it }
            }

        // ── Server ─────────────────────────────────────────────────────────────
        // A run or a test points it at a server on this machine with -Dwirebot.apiBase=URL.
        val API_BASE: String get() = System.getProperty("wirebot.apiBase") ?: "https://licensing.vendor.example"

        // Verifying key for licence tokens (X.509 SubjectPublicKeyInfo, EC).
        const val PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJP5A4baTy8DNiUP7OgDkpLHqRfrPahcSZ+yvuBlSO2XGTLoOqa2jHY4Mpt+/ZMcLY3kQvjp25OneAlQUyalDSg=="

        // Free tier limits — see isPremium()/effectiveMax()/minDelayMs()/resumeEnabled().
        const val FREE_CONTACT_LIMIT = 10
        const val FREE_MIN_DELAY_MS = 1000
        const val PREMIUM_MIN_DELAY_MS = 500

        // How far the clock may be behind the last seen time before
        // [tamperResistantNow] uses the last seen time instead.
        private const val CLOCK_ROLLBACK_TOLERANCE_MS = 24L * 60 * 60 * 1000  // one day

        // How often [tamperResistantNow] writes "last_seen" back.
        private const val LAST_SEEN_WRITE_INTERVAL_MS = 300_000L  // 5 minutes

        // How many order ids [knownOrderIds] keeps.
        private const val MAX_REMEMBERED_ORDERS = 10

        // Largest response body [http] will read.
        private const val MAX_RESPONSE_BYTES = 1 shl 20

        // Read timeout for the slow create-invoice call.
        const val SLOW_CALL_TIMEOUT_MS = 30_000

        private const val TAG = "WireBotLicense"

        /**
         * Reads a response body no longer than [limit] bytes, or throws.
         * Overflow throws instead of truncating, because a truncated JSON body is
         * not parseable anyway.
         */
        internal fun readBounded(stream: InputStream, limit: Int): String {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = stream.read(buffer)
                // read() returns -1 at end of stream, and 0 is also taken as the end.
                if (read <= 0) break
                // The size is checked before writing, so a body of exactly limit bytes (1 shl 20 =
                // 1,048,576) is accepted and one more byte throws.
                if (out.size() + read > limit) throw IOException("response larger than $limit bytes")
                out.write(buffer, 0, read)
            }
            return out.toString("UTF-8")
        }

        /**
         * "H:MM:SS" from an hour up and "M:SS" below it. Rounds UP to the next whole
         * second, so a moment away renders "0:01", never "0:00". Negative input
         * counts as zero.
         */
        internal fun formatCountdown(remainingMs: Long): String {
            // The ceiling division turns 1 ms into 1 s ("0:01"), 59_999 ms into 60 s ("1:00"), and
            // 3_600_000 ms into 3600 s ("1:00:00").
            val totalSeconds = (remainingMs.coerceAtLeast(0L) + 999L) / 1000L
            val hours = totalSeconds / 3600
            val minutes = totalSeconds % 3600 / 60
            val seconds = totalSeconds % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds)
            else "%d:%02d".format(minutes, seconds)
        }

        /** Parse GET /api/plans. Returns null unless it reads down to a NON-EMPTY list
         *  with a price on every plan, so the caller falls back to the cache (or the
         *  hardcoded default). */
        internal fun parsePlans(raw: String): Plans? = try {
            val obj = JSONObject(raw)
            val arr = obj.getJSONArray("plans")
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // days is read first because the fallback duration depends on it: -1 gives
                // "lifetime" and 31 gives "31 days".
                val days = o.getInt("days")
                Plan(
                    id = o.getString("id"),
                    label = o.optString("label", o.getString("id")),
                    price = o.getDouble("price"),   // absent -> throws -> whole parse rejected
                    days = days,
                    // The server's own phrasing where it sent one; a local phrasing otherwise.
                    duration = o.optString("duration").ifEmpty { if (days == -1) "lifetime" else "$days days" },
                )
            }
            // An empty plan array gives null, so the caller keeps the cache or the defaults.
            // Currency defaults to USDT.
            if (list.isEmpty()) null else Plans(obj.optString("currency", "USDT"), list)
        } catch (e: Exception) { android.util.Log.w(TAG, "plan list unparseable: $e"); null }

        /** Parse GET /api/coins. Null unless it reads down to a NON-EMPTY list:
         *  an empty list must not be cached as if it were the server's list. */
        internal fun parseCoins(raw: String): List<Coin>? = try {
            val arr = JSONObject(raw).getJSONArray("coins")
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // Skip an entry without an id.
                val id = o.optString("id").ifEmpty { return@mapNotNull null }
                // ticker defaults to the uppercased id, and label defaults to ticker.
                val ticker = o.optString("ticker").ifEmpty { id.uppercase() }
                Coin(id, o.optString("label").ifEmpty { ticker }, ticker,
                    o.optString("name"), o.optString("network"),
                    o.optString("icon"), o.optString("networkIcon"))
            }.ifEmpty { null }
        } catch (e: Exception) { android.util.Log.w(TAG, "coin list unparseable: $e"); null }

        /** Shared HTTP core: sends an optional JSON [body] and returns the response
         *  body (error body included), bounded by [MAX_RESPONSE_BYTES]. */
        internal fun http(method: String, url: String, body: String? = null,
                          readTimeoutMs: Int = 10_000): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.apply {
                    // The connect timeout is fixed at 10 s, and only the read timeout varies per
                    // call.
                    requestMethod = method; connectTimeout = 10_000; readTimeout = readTimeoutMs
                    if (body != null) {
                        doOutput = true; setRequestProperty("Content-Type", "application/json")
                        // toByteArray() encodes as UTF-8, which matches the declared JSON content
                        // type.
                        outputStream.use { it.write(body.toByteArray()) }
                    }
                }
                // Non-2xx bodies are read too, so a JSON error body such as {"error": ...} reaches
                // the caller to be parsed. Reading responseCode is what sends the request.
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                // An empty error stream fails loudly here.
                    ?: throw IllegalStateException("HTTP ${conn.responseCode} with empty body")
                return stream.use { readBounded(it, MAX_RESPONSE_BYTES) }
            } finally {
                // Disconnects on every path, including a thrown timeout or an oversized body.
                conn.disconnect()
            }
        }
    }
}
