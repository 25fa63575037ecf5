/*
 * Drives ErrorReporter against a TestServer and reads its queue straight from the "wirebot_errors"
 * preferences. The tests cover four things: the queue's cap of fifty while uploads are refused,
 * batch selection by count and size, nothing being sent while reporting is disabled, and redaction
 * of secrets before a report is stored.
 */
package com.dalvatec.wirebot

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErrorReporterTest {
    private val server = TestServer()
    private val reporter get() = ErrorReporter.get(RuntimeEnvironment.getApplication())
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("wirebot_errors", Context.MODE_PRIVATE)

    @After fun stop() = server.close()

    private fun queue() = JSONArray(prefs.getString("queue", "[]"))
    private fun message(i: Int) = queue().getJSONObject(i).getString("message")
    private fun record(id: String, size: Int = 10) = JSONObject().put("_id", id).put("message", "x".repeat(size))

    @Test fun theQueueKeepsTheFiftyNewestWhileUploadsAreRefusedThenSendsThemInBatches() {
        server.answers["/api/errors"] = """{"ok":false}"""
        repeat(55) { reporter.report("test", "error $it") }
        // The settle condition is met after two refused uploads.
        settle { server.bodies("/api/errors").size >= 2 }
        assertEquals(50, queue().length())
        // 55 reports with a cap of 50 drop the five oldest, so the queue runs from error 5 to
        // error 54.
        assertEquals(listOf("error 5", "error 54"), listOf(message(0), message(49)))
        server.answers["/api/errors"] = """{"ok":true}"""
        reporter.flush()
        settle { queue().length() == 0 }
        val accepted = server.bodies("/api/errors").map { JSONObject(it).getJSONArray("reports") }.filter { "error 54" in it.toString() }
        // Accepted batches hold at most twenty reports and carry no internal _id field.
        assertTrue(accepted.all { it.length() <= 20 && "_id" !in it.toString() })
    }

    @Test fun batchesTakeAtMostTwentyWithin48KiBAndAnOversizedFirstAlone() {
        // The string that is not a record takes one of the twenty places, so only ids 0 to 18 are
        // expected.
        val small = JSONArray().put("not a record").apply { repeat(25) { put(record("$it")) } }
        val (batch, ids) = ErrorReporter.selectBatch(small)
        assertEquals((0 until 19).map { "$it" }.toSet(), ids)
        // The batch gets copies without _id, while the queued record keeps its _id (next
        // assertion).
        assertFalse(batch.getJSONObject(0).has("_id"))
        assertTrue(small.getJSONObject(1).has("_id"))
        val big = JSONArray().apply { repeat(6) { put(record("$it", 10_000)) } }
        // Six records of about 10 KB each: four come to about 40 KB, and a fifth would pass 48 KiB
        // (49 152 bytes), so ids 0 to 3 are chosen.
        assertEquals(setOf("0", "1", "2", "3"), ErrorReporter.selectBatch(big).second)
        val oversized = JSONArray().put(record("big", 60_000)).put(record("next"))
        // A 60 000-character first record goes alone, and "next" waits for a later batch.
        assertEquals(setOf("big"), ErrorReporter.selectBatch(oversized).second)
    }

    @Test fun runStatsGoOnlyWithContactsAndNothingGoesWhileDisabled() {
        server.answers["/api/errors"] = """{"ok":true}"""
        server.answers["/api/run-stats"] = """{"ok":true}"""
        // While disabled, neither the error report nor the run stats may reach the server or the
        // queue.
        reporter.setEnabled(false)
        reporter.report("test", "while off")
        reporter.reportRun("send", 1000, 5, 60)
        reporter.flush()
        reporter.setEnabled(true)
        // This run has no contacts, so of the two calls after re-enabling only the second may be
        // sent.
        reporter.reportRun("send", 1000, 0, 60)
        reporter.reportRun("scheduled", 1200, 3, 45)
        settle { server.bodies("/api/run-stats").isNotEmpty() }
        assertEquals(listOf("""{"kind":"send","delayMs":1200,"contacts":3,"seconds":45}"""), server.bodies("/api/run-stats"))
        assertTrue(server.bodies("/api/errors").isEmpty())
        assertEquals(0, queue().length())
    }

    @Test fun secretsAreRedactedBeforeAReportIsQueued() {
        // The expected results show three rules: a dotted token-like string becomes <token>, a
        // 40-character run becomes <redacted> while 39 characters stay, and only an exact
        // WB-XXXX-XXXX-XXXX order id becomes <order>.
        assertEquals("t=<token>", redactSecrets("t=" + "a".repeat(24) + "." + "b".repeat(30)))
        assertEquals("<redacted> " + "k".repeat(39), redactSecrets("k".repeat(40) + " " + "k".repeat(39)))
        assertEquals("<order>, XWB-AB12-CD34-EF56, WB-AB12-CD34-EF567",
            redactSecrets("WB-AB12-CD34-EF56, XWB-AB12-CD34-EF56, WB-AB12-CD34-EF567"))
        // The queued message is checked, which shows that redaction happens before storage.
        reporter.report("license", "restore of WB-AB12-CD34-EF56 failed")
        assertEquals("restore of <order> failed", message(0))
    }
}
