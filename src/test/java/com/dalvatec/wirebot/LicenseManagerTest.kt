/*
 * Exercises LicenseManager against a local TestServer and its "wirebot_license" preferences.
 * Stored tokens are signed with a fresh foreign EC key, so they are well-formed but can never
 * verify. The tests cover refused and reported tokens, the licence clock check, free-tier limits,
 * the order-id history, plan and coin parsing with defaults and caching, bounded reads, countdown
 * text, invoice JSON, how server answers map to Status, and revalidation. unreachable() points the
 * API base at a closed local port to produce network errors.
 */
package com.dalvatec.wirebot

import android.content.Context
import android.util.Base64
import com.dalvatec.wirebot.LicenseManager.Coin
import com.dalvatec.wirebot.LicenseManager.Companion.parseCoins
import com.dalvatec.wirebot.LicenseManager.Companion.parsePlans
import com.dalvatec.wirebot.LicenseManager.Invoice
import com.dalvatec.wirebot.LicenseManager.LicenseInfo
import com.dalvatec.wirebot.LicenseManager.Plan
import com.dalvatec.wirebot.LicenseManager.Status
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {
    /**
     * The errors endpoint accepts every report, so reports can be read back through server.bodies.
     */
    private val server = TestServer().apply { answers["/api/errors"] = """{"ok":true}""" }
    private val license get() = LicenseManager.get(RuntimeEnvironment.getApplication())
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("wirebot_license", Context.MODE_PRIVATE)

    @After fun stop() = server.close()

    /**
     * Unpadded URL-safe Base64 on one line, the encoding these tests use for both parts of a
     * token.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /** A well-formed token signed with a key of the test's own, which is not the app's: it never verifies. */
    private fun foreignToken(payload: String): String {
        // A new P-256 key pair per call.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().private
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(payload.toByteArray()) }.sign()
        // The token form is payload and signature, each encoded, joined by one dot.
        return b64(payload.toByteArray()) + "." + b64(signature)
    }

    private fun reported(text: String) = settle { server.bodies("/api/errors").any { text in it } }
    /**
     * Nothing is expected to answer on port 9 of localhost, so requests fail as network errors.
     */
    private fun unreachable() = System.setProperty("wirebot.apiBase", "http://127.0.0.1:9")

    @Test fun storedTokensThatDoNotVerifyAreRefusedAndEachReportedOnce() {
        // Four different tokens with three reasons, since both "no-dot" and "a.b.c" are malformed.
        // The foreign token even names this device and is still refused.
        val reasons = mapOf(
            "no-dot" to "malformed", "a.b.c" to "malformed", "A.A" to "unreadable",
            foreignToken("""{"plan":"life","exp":-1,"deviceId":"${license.deviceId()}"}""") to "bad signature")
        for (token in reasons.keys) {
            prefs.edit().putString("token", token).commit()
            assertNull(license.currentLicense())
            assertFalse(license.isPremium())
        }
        reasons.values.forEach { reported("no longer verifies: $it") }
        // Exactly four reports: one per bad token, none repeated.
        assertEquals(4, Regex("no longer verifies").findAll(server.bodies("/api/errors").joinToString()).count())
    }

    @Test fun isActiveHonoursLifetimeExpiryAndAClockRolledBackPastTheTolerance() {
        // Licence expiry is in epoch seconds, while last_seen is stored in milliseconds.
        val now = System.currentTimeMillis() / 1000
        assertTrue(license.isActive(LicenseInfo("life", -1)))
        assertFalse(license.isActive(LicenseInfo("month", now - 60)))
        assertTrue(license.isActive(LicenseInfo("month", now + 3600)))
        // A last_seen 36 hours ahead of now means the clock went back further than the tolerance,
        // so even a licence with 24 hours left is refused.
        prefs.edit().putLong("last_seen", (now + 36 * 3600) * 1000).commit()   // the clock is 36 h behind
        assertFalse(license.isActive(LicenseInfo("month", now + 24 * 3600)))
        // One hour back is within the tolerance, so a licence with 30 minutes left stays active.
        prefs.edit().putLong("last_seen", (now + 3600) * 1000).commit()        // within the day's tolerance
        assertTrue(license.isActive(LicenseInfo("month", now + 1800)))
    }

    @Test fun theFreeTierCapsContactsAndDelaysAndHasNoResume() {
        // Requests of 0, 5 and 11 contacts give 10, 5 and 10: zero and anything above 10 are
        // capped at 10. Delays start at 1000.
        assertEquals(listOf(10, 5, 10), listOf(0, 5, 11).map { license.effectiveMax(it) })
        assertFalse(license.delayAllowed(999))
        assertTrue(license.delayAllowed(1000))
        assertFalse(license.resumeEnabled())
    }

    @Test fun knownOrderIdsKeepTheTenNewestOnceEachNewestFirst() {
        fun id(n: Int) = "WB-0000-0000-%04d".format(n)
        fun remember(id: String) = license.setPendingOrder(Invoice(id, "btc", "BTC", "bc1q", "0.1"))
        (1..12).forEach { remember(id(it)) }
        remember(id(5))
        remember("")
        // Twelve ids, with 5 remembered again and moved to the front. The empty id is ignored, and
        // the cap of ten drops ids 1 and 2.
        assertEquals(listOf(5, 12, 11, 10, 9, 8, 7, 6, 4, 3).map(::id), license.knownOrderIds())
    }

    @Test fun planAndCoinListsAreRejectedWhenUnusableAndDefaulted() {
        // A plan without a price, an empty plan list and text that is not JSON all give null.
        assertNull(parsePlans("""{"plans":[{"id":"a","days":7}]}"""))
        assertNull(parsePlans("""{"plans":[]}"""))
        assertNull(parsePlans("not json"))
        // The defaults shown are currency USDT, label equal to id, and duration "31 days" from
        // days or "lifetime" from -1. A given label or duration is kept.
        assertEquals(LicenseManager.Plans("USDT", listOf(Plan("a", "a", 1.0, 31, "31 days"),
            Plan("b", "B", 2.0, -1, "lifetime"), Plan("c", "c", 3.0, 7, "a week"))),
            parsePlans("""{"plans":[{"id":"a","price":1,"days":31},{"id":"b","label":"B","price":2,"days":-1},
                {"id":"c","price":3,"days":7,"duration":"a week"}]}"""))
        // Entries without an id are skipped, and a list with no usable coin gives null. The label
        // and ticker default to the id in upper case.
        assertNull(parseCoins("""{"coins":[{"ticker":"X"}]}"""))
        assertNull(parseCoins("[]"))
        assertEquals(listOf(Coin("ltc", "LTC", "LTC", "", "", "", ""), Coin("usdt", "Tether", "USDT", "", "", "", "")),
            parseCoins("""{"coins":[{"name":"no id"},{"id":"ltc"},{"id":"usdt","ticker":"USDT","label":"Tether"}]}"""))
    }

    @Test fun fetchedPlansAreCachedAndAnUnreadableListFallsBackToTheCache() {
        server.answers["/api/plans"] = """{"currency":"EUR","plans":[{"id":"a","price":1,"days":7}]}"""
        val fetched = await<LicenseManager.Plans> { license.fetchPlans(it) }
        assertEquals("EUR", fetched.currency)
        // A plans field that is not a list cannot be read. The callback still gets the cached
        // list, and the failure is reported.
        server.answers["/api/plans"] = """{"plans":"none"}"""
        assertEquals(fetched, await<LicenseManager.Plans> { license.fetchPlans(it) })
        reported("plan list from")
        assertEquals(fetched, license.cachedPlans())
    }

    @Test fun readBoundedTakesItsLimitAndThrowsPastIt() {
        val body = ByteArray(100_000) { 'a'.code.toByte() }
        // A body of exactly the limit is read whole; one byte more than the limit throws.
        assertEquals(100_000, LicenseManager.readBounded(ByteArrayInputStream(body), 100_000).length)
        assertThrows(IOException::class.java) { LicenseManager.readBounded(ByteArrayInputStream(body), 99_999) }
    }

    @Test fun countdownRoundsUpToWholeSecondsWithHoursFromAnHour() {
        // Rounding is up to whole seconds: 1 ms shows 0:01 and 59 999 ms shows 1:00. Negative time
        // shows 0:00, and hours appear from 3 600 000 ms.
        assertEquals(listOf("0:00", "0:01", "1:00", "59:59", "1:00:00"),
            listOf(-5L, 1L, 59_999L, 3_599_000L, 3_600_000L).map { LicenseManager.formatCountdown(it) })
    }

    @Test fun invoicesRoundTripThroughJsonAndNeedAnOrderId() {
        val invoice = Invoice("WB-AAAA-BBBB-CCCC", "ltc", "LTC", "ltc1q", "0.5", 1234L)
        assertEquals(invoice, Invoice.fromJson(invoice.toJson()))
        // Missing string fields become "", and the expiry is left at its default.
        assertEquals(Invoice("x", "ltc", "LTC", "", ""), Invoice.fromJson("""{"orderId":"x","fromCoin":"ltc"}"""))
        assertNull(Invoice.fromJson("""{"fromCoin":"ltc"}"""))
    }

    @Test fun licenceAnswersMapToStatuses() {
        // A pending invoice is stored first, so answers can update its expiry.
        license.setPendingOrder(Invoice("WB-1", "btc", "BTC", "bc1q", "0.1"))
        fun check(answer: String): Status {
            server.answers["/api/license"] = answer
            return await { license.checkLicense("WB-1", it) }
        }
        val pending = check("""{"status":"pending","detail":"1 of 2 confirmations","expiresAt":5000}""")
        assertEquals("1 of 2 confirmations", (pending as Status.Pending).detail)
        assertEquals(5000L, license.pendingInvoice()!!.expiresAtMs)
        check("""{"status":"pending","expiresAt":9000}""")
        // The first expiresAt (5000) is kept; the later 9000 does not replace it.
        assertEquals(5000L, license.pendingInvoice()!!.expiresAtMs)
        assertSame(Status.Failed, check("""{"status":"failed"}"""))
        assertSame(Status.Revoked, check("""{"status":"revoked"}"""))
        assertSame(Status.Unknown, check("""{"status":"unknown"}"""))
        // An unrecognised status is treated as a network error and reported.
        assertSame(Status.NetworkError, check("""{"status":"settled"}"""))
        reported("status='settled'")
        val paid = """{"status":"paid","token":"%s"}"""
        // A correctly formed but foreign-signed token gives Unusable. testMode is true only when
        // the payload has test:true.
        assertFalse((check(paid.format(foreignToken("""{"plan":"life","exp":-1}"""))) as Status.Unusable).testMode)
        assertTrue((check(paid.format(foreignToken("""{"test":true}"""))) as Status.Unusable).testMode)
        reported("server issued a test-branded token")
        // Neither answer stores a licence, and the pending invoice stays.
        assertNull(license.currentLicense())
        assertNotNull(license.pendingInvoice())
        unreachable()
        assertSame(Status.NetworkError, await<Status> { license.checkLicense("WB-1", it) })
    }

    @Test fun createInvoiceAnswersWithTheServersErrorAnUnreadableBodyAndAnUnreachableServer() {
        fun create(answer: String) = await<Pair<Invoice?, String?>> { cb ->
            server.answers["/api/create-invoice"] = answer
            license.createInvoice("month", "btc") { invoice, error -> cb(invoice to error) }
        }
        // The server's own error text is passed through unchanged. A body missing the fields an
        // invoice needs gives the fixed unreadable message and a report.
        assertEquals(null to "unknown plan", create("""{"error":"unknown plan"}"""))
        assertEquals(null to "The payment server sent something this app couldn't read — try again later",
            create("""{"orderId":"WB-1"}"""))
        reported("unreadable create-invoice response")
        unreachable()
        assertEquals(null to "Couldn't reach the payment server", create("{}"))
        // None of the failed creations leaves a pending invoice.
        assertNull(license.pendingInvoice())
    }

    @Test fun revalidateClearsOnlyARevokedLicenceAndAnswersUnknownWithNothingStored() {
        // With no stored token, the answer is Unknown and no request is made.
        assertSame(Status.Unknown, await<Status> { license.revalidate(it) })
        assertTrue(server.bodies("/api/license").isEmpty())
        prefs.edit().putString("token", "stored.token").putString("license_order_id", "WB-1").commit()
        server.answers["/api/license"] = """{"status":"failed"}"""
        // Failed keeps both the token and its order id; only revoked clears them.
        assertSame(Status.Failed, await<Status> { license.revalidate(it) })
        assertEquals("WB-1", license.licenseOrderId())
        server.answers["/api/license"] = """{"status":"revoked"}"""
        assertSame(Status.Revoked, await<Status> { license.revalidate(it) })
        assertNull(prefs.getString("token", null))
        assertNull(license.licenseOrderId())
    }
}
