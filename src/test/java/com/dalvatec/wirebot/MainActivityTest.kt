/*
 * Robolectric tests drive MainActivity and BotService against a loopback TestServer, then read
 * back views, stored state and the request bodies the server recorded. Each test sets the server's
 * answer for a path before start(), because the activity calls the server while it is being set
 * up. Replies arrive on worker threads and are posted to the main looper, so assertions wait in
 * settle until the expected view state shows up. The TestServer field also clears the
 * LicenseManager and ErrorReporter singletons and redirects the API base, so each test starts from
 * fresh app state.
 */
package com.dalvatec.wirebot

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance of this class for every test, so each test gets its own server,
     * and that server exists before any activity reads the API base.
     */
    private val server = TestServer()
    /**
     * Declared as getters, so each use looks the value up again instead of keeping one taken when
     * the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val license get() = LicenseManager.get(app)

    /**
     * Stopping the server also points the API base at another loopback port, so later code cannot
     * reach this test's server.
     */
    @After fun stop() = server.close()

    /**
     * setup() moves the activity through create, start and resume, which is when it makes its
     * first server calls.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Advances the main looper's clock by the given time, so delayed posts such as poll timers run
     * without waiting in real time.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Only the second coin has a label and the network "Tron", which the picker test uses to
     * filter the list and to check the label it shows.
     */
    private val coins = """{"coins":[{"id":"btc","ticker":"BTC","name":"Bitcoin","network":"Bitcoin"},
        {"id":"usdt-trc20","ticker":"USDT","label":"USDT (TRC20)","name":"Tether","network":"Tron"}]}"""

    @Test fun startShowsFreeAndFlushesReportsQueuedByAnEarlierRun() {
        server.answers["/api/errors"] = """{"ok":true}"""
        // commit() writes the queue synchronously, so it is stored before the activity starts and
        // reads it.
        app.getSharedPreferences("wirebot_errors", Context.MODE_PRIVATE).edit()
            .putString("queue", """[{"_id":"1","kind":"crash","message":"earlier run"}]""").commit()
        val activity = start()
        assertEquals("Free", activity.text(R.id.premiumStatusText))
        // Waits until the activity has sent at least one error report to the server.
        settle { server.bodies("/api/errors").isNotEmpty() }
        assertTrue(server.bodies("/api/errors")[0].contains("earlier run"))
    }

    @Test fun plansFromTheServerShowAsChipsWithTheChosenPlansPrice() {
        // The first plan has price 2.5 and 7 days, shown as "2.50 USDT · 1 week". The second has
        // days -1, shown as "lifetime". Prices are formatted with two decimals.
        server.answers["/api/plans"] = """{"currency":"USDT","plans":[
            {"id":"week","label":"1 week","price":2.5,"days":7,"duration":"1 week"},
            {"id":"life","label":"Lifetime","price":80,"days":-1}]}"""
        val activity = start()
        val row = activity.findViewById<LinearLayout>(R.id.planRow)
        settle { row.childCount == 2 }
        assertEquals("1 week", (row.getChildAt(0) as TextView).text.toString())
        // The first chip is selected without a click, so its price label is already shown.
        assertEquals("2.50 USDT · 1 week", activity.text(R.id.planPriceLabel))
        row.getChildAt(1).performClick()
        assertEquals("80.00 USDT · lifetime", activity.text(R.id.planPriceLabel))
    }

    @Test fun coinPickerFiltersAndPicksACoin() {
        server.answers["/api/coins"] = coins
        val activity = start()
        settle { activity.coins.size == 2 }
        activity.click(R.id.coinPicker)
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.coinList)
        val search = dialog.findViewById<EditText>(R.id.coinSearch)
        assertEquals(2, list.adapter.count)
        search.setText("nothing like it")
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.coinEmpty).visibility)
        // "tron" matches only the network "Tron", so the filter ignores case. It does not match
        // "USDT (TRC20)", "Tether" or "usdt-trc20".
        search.setText("tron")
        assertEquals(1, list.adapter.count)
        // Position 0 is counted in the filtered list, so this click picks the usdt-trc20 coin, not
        // btc.
        list.performItemClick(null, 0, 0)
        assertEquals("usdt-trc20", activity.selectedCoin)
        assertEquals("USDT (TRC20)", activity.text(R.id.coinPickerLabel))
        assertFalse(dialog.isShowing)
    }

    @Test fun payingShowsTheInvoiceWithItsCountdownAndCancelClearsIt() {
        // 600_000 ms is ten minutes, so the countdown reads 10:00 or 9:xx depending on how much
        // time has passed. The regex on the countdown below allows both.
        val expires = System.currentTimeMillis() + 600_000
        server.answers["/api/create-invoice"] = """{"orderId":"WB-AAAA-BBBB-CCCC","fromCoin":"btc",
            "coinLabel":"BTC","depositAddress":"bc1qdeposit","sendAmount":"0.0002","expiresAt":$expires}"""
        server.answers["/api/license"] = """{"status":"pending","detail":"waiting"}"""
        val activity = start()
        activity.selectedCoin = "btc"
        activity.click(R.id.payBtn)
        settle { activity.shown(R.id.paymentCard) }
        assertEquals(listOf("BTC", "bc1qdeposit", "0.0002", "WB-AAAA-BBBB-CCCC"),
            listOf(R.id.payCoinLabel, R.id.payAddress, R.id.payAmount, R.id.payOrderId).map { activity.text(it) })
        // No plan was picked and /api/plans has no answer here, so the invoice request carries the
        // plan "month".
        assertTrue(server.bodies("/api/create-invoice")[0].contains(""""plan":"month""""))
        assertTrue(activity.text(R.id.payCountdown).matches(Regex("(9|10):\\d\\d")))
        activity.click(R.id.copyAddressBtn)
        assertEquals("bc1qdeposit", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        activity.click(R.id.cancelPayBtn)
        assertFalse(activity.shown(R.id.paymentCard))
        // Cancelling also removes the stored pending invoice, not just the card on screen.
        assertNull(license.pendingInvoice())
    }

    @Test fun payingShowsTheServersError() {
        server.answers["/api/create-invoice"] = """{"error":"unknown coin: doge"}"""
        val activity = start()
        activity.selectedCoin = "doge"
        activity.click(R.id.payBtn)
        // The server's error text is shown exactly as sent, and no payment card appears.
        settle { activity.text(R.id.payStatus) == "unknown coin: doge" }
        assertFalse(activity.shown(R.id.paymentCard))
    }

    @Test fun anInvoiceThatArrivesAfterTheScreenClosedIsNotPolledByIt() {
        server.answers["/api/create-invoice"] = """{"orderId":"WB-AAAA-BBBB-CCCC","depositAddress":"a","sendAmount":"1"}"""
        server.answers["/api/license"] = """{"status":"pending","detail":"waiting"}"""
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().selectedCoin = "btc"
        screen.get().click(R.id.payBtn)
        // The screen is destroyed before the invoice reply can be handled.
        screen.pause().stop().destroy()
        // A re-enabled pay button shows that the invoice request has finished.
        settle { screen.get().findViewById<View>(R.id.payBtn).isEnabled }
        // The real-time wait gives a worker thread time to send a poll, if one had been scheduled.
        Thread.sleep(200)
        assertTrue(server.bodies("/api/license").isEmpty())
    }

    @Test fun aPendingInvoiceFromAnEarlierRunIsPolledUntilItsStatusSettles() {
        // A stored pending invoice makes the card show at start, with no invoice request to the
        // server.
        license.setPendingOrder(LicenseManager.Invoice("WB-AAAA-BBBB-CCCC", "btc", "BTC", "bc1q", "0.1",
            System.currentTimeMillis() + 600_000))
        server.answers["/api/license"] = """{"status":"pending","detail":"waiting for the deposit"}"""
        val activity = start()
        assertTrue(activity.shown(R.id.paymentCard))
        settle { activity.text(R.id.payStatus) == "Waiting for the payment: waiting for the deposit" }
        server.answers.remove("/api/license")   // an answer it can't read: NetworkError, polled again
        // Each five-second advance lets the next scheduled status poll run.
        idleFor(5)
        settle { activity.text(R.id.payStatus) == "Couldn't reach the payment server" }
        server.answers["/api/license"] = """{"status":"failed"}"""
        idleFor(5)
        settle { activity.text(R.id.payStatus) == "The payment failed or expired" }
        // After a failed status the number of polls is recorded. Thirty more seconds of looper
        // time and 100 ms of real time add no new request, so polling has stopped.
        val polls = server.bodies("/api/license").size
        idleFor(30)
        Thread.sleep(100)
        assertEquals(polls, server.bodies("/api/license").size)
    }

    @Test fun restoreSendsTheTrimmedOrderIdAndShowsTheStatus() {
        server.answers["/api/restore"] = """{"status":"unknown"}"""
        val activity = start()
        // The spaces around the order id are trimmed before the request is sent, as the body check
        // below shows.
        activity.findViewById<EditText>(R.id.restoreOrderInput).setText("  WB-ZZZZ-YYYY-XXXX ")
        activity.click(R.id.restoreBtn)
        settle { activity.text(R.id.restoreStatus) == "The server doesn't know this order" }
        assertTrue(server.bodies("/api/restore")[0].contains(""""orderId":"WB-ZZZZ-YYYY-XXXX""""))
    }

    @Test fun settingsShowTheDisclosureDeviceIdAndOrderAndTurnReportsOff() {
        val first = start()
        assertFalse(first.shown(R.id.settingsOrderCard))
        // Clearing the pending order still leaves its id on the settings screen, which the second
        // activity reads.
        license.setPendingOrder(LicenseManager.Invoice("WB-AAAA-BBBB-CCCC", "btc", "BTC", "bc1q", "0.1"))
        license.clearPendingOrder()
        val activity = start()
        assertEquals(ErrorReporter.DISCLOSURE, activity.text(R.id.diagnosticsNote))
        assertEquals(license.deviceId(), activity.text(R.id.settingsDeviceId))
        assertEquals("WB-AAAA-BBBB-CCCC", activity.text(R.id.settingsOrderId))
        val diagnostics = activity.findViewById<CompoundButton>(R.id.diagnosticsSwitch)
        // Diagnostics reporting is on by default, and one click turns ErrorReporter off.
        assertTrue(diagnostics.isChecked)
        diagnostics.performClick()
        assertFalse(ErrorReporter.get(app).isEnabled())
    }

    @Test fun runSwitchStartsTheForegroundServiceWithAWakeLockAndStopsIt() {
        val activity = start()
        activity.click(R.id.runControls)
        // Robolectric only records the start request, so the service is built from the recorded
        // intent and run by hand.
        val started = shadowOf(app).nextStartedService
        assertEquals(BotService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(BotService::class.java, started).create().startCommand(0, 1)
        assertEquals("wirebot_service", shadowOf(service.get()).lastForegroundNotification.channelId)
        // The service notification's channel must be registered with NotificationManager.
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel("wirebot_service") != null)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        activity.click(R.id.runControls)
        assertEquals(BotService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroying the service releases the wake lock.
        service.destroy()
        assertFalse(lock.isHeld)

        // create() alone acquires a wake lock, with no start command.
        Robolectric.buildService(BotService::class.java).create()
        // 21599 seconds in, the lock is still held. Two more seconds pass the six-hour mark and
        // the lock is released.
        idleFor(6 * 3600 - 1)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        idleFor(2)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
