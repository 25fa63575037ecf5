/*
 * Builds the app's single screen from LicenseManager's cached data first, then redraws each part
 * when its network callback answers: licence status, plan chips, coin label and any pending
 * invoice. A chosen plan and coin feed buy(), whose invoice goes to showInvoice. showInvoice
 * starts two runnables on one main-thread Handler: tick redraws the countdown every second, and
 * poll asks the server every five seconds. pollingOrder is the state that both runnables and the
 * poll callback check. Clearing it in stopPolling ends both loops and makes late answers for an
 * earlier order be dropped.
 */
package com.dalvatec.wirebot

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.text.DateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

/** The app's one screen: licence status, plans, coin picker, payment, restore and settings. */
class MainActivity : Activity() {

    /** The coins the picker offers, and the id of the one chosen (read by the picker's adapter and filter). */
    var coins: List<LicenseManager.Coin> = emptyList()
    /**
     * Starts null, and buy() refuses to go on until the picker sets it. showCoins only redraws the
     * label while the fetched list still holds this id.
     */
    var selectedCoin: String? = null

    /**
     * Set in onCreate before any listener is attached, since every handler below goes through it.
     */
    private lateinit var license: LicenseManager
    /**
     * Null until the first showPlans, which falls back to the first plan whenever this id is
     * missing from the list. buy() returns silently while it is null.
     */
    private var selectedPlan: String? = null
    /**
     * Bound to the main looper, so tick and poll touch views on the UI thread, and stopPolling can
     * remove both from this one queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** The order being polled; null stops the poll and the countdown. */
    private var pollingOrder: String? = null
    /**
     * Epoch milliseconds at which the invoice expires. 0 means not known yet: tick then shows no
     * countdown, and poll may fill the value in from a Pending answer.
     */
    private var expiresAtMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val reporter = ErrorReporter.get(this)
        reporter.install()
        license = LicenseManager.get(this)
        license.touchLastSeen()
        // The cached licence is shown at once. The revalidate callback redraws it once the server
        // has answered.
        showPremium()
        license.revalidate { showPremium() }

        // Same cached-then-fetched pattern as the licence. showPlans runs again with the fresh
        // list and keeps the chosen plan if its id survives.
        showPlans(license.cachedPlans())
        license.fetchPlans { showPlans(it) }
        // On a fresh screen selectedCoin is null, so these calls only fill the coins list and
        // leave the picker label unchanged.
        showCoins(license.cachedCoins())
        license.fetchCoins { showCoins(it) }
        findViewById<View>(R.id.coinPicker).setOnClickListener { openCoinPicker() }

        findViewById<View>(R.id.payBtn).setOnClickListener { buy() }
        // Clears the stored order, and showInvoice(null) hides the card and also stops polling.
        findViewById<View>(R.id.cancelPayBtn).setOnClickListener {
            license.clearPendingOrder()
            showInvoice(null)
        }
        copyOnClick(R.id.copyAddressBtn, R.id.payAddress)
        copyOnClick(R.id.copyAmountBtn, R.id.payAmount)
        copyOnClick(R.id.copyOrderIdBtn, R.id.payOrderId)
        // An invoice stored as pending by an earlier screen brings back its card and resumes its
        // countdown and poll. Null hides the card.
        showInvoice(license.pendingInvoice())

        findViewById<View>(R.id.restoreBtn).setOnClickListener { restore() }

        findViewById<CompoundButton>(R.id.diagnosticsSwitch).apply {
            // isChecked is set before the listener is attached, so showing the stored state does
            // not call setEnabled.
            isChecked = reporter.isEnabled()
            setOnCheckedChangeListener { _, on -> reporter.setEnabled(on) }
        }
        text(R.id.diagnosticsNote).text = ErrorReporter.DISCLOSURE
        text(R.id.settingsDeviceId).text = license.deviceId()
        copyOnClick(R.id.copyDeviceIdBtn, R.id.settingsDeviceId)
        copyOnClick(R.id.copySettingsOrderIdBtn, R.id.settingsOrderId)
        showSettingsOrder()

        // Only a user change of this switch starts or stops BotService; nothing here sets its
        // initial checked state.
        findViewById<CompoundButton>(R.id.runControls).setOnCheckedChangeListener { _, on ->
            if (on) BotService.start(this) else BotService.stop(this)
        }
    }

    override fun onDestroy() {
        // Removes any queued tick or poll so they do not run against a destroyed screen. The
        // pending order stays stored for the next screen.
        stopPolling()
        super.onDestroy()
    }

    private fun text(id: Int): TextView = findViewById(id)

    /**
     * The source text is read at click time, so the copy buttons pick up a new invoice's address,
     * amount or order id.
     */
    private fun copyOnClick(button: Int, source: Int) = findViewById<View>(button).setOnClickListener {
        getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text(source).text))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    // ── Licence ─────────────────────────────────────────────────────────────────

    private fun showPremium() {
        // lic is null when no licence is stored or isActive rejects it. exp is in seconds (hence
        // the ×1000 for Date), and -1 means lifetime.
        val lic = license.currentLicense()?.takeIf { license.isActive(it) }
        text(R.id.premiumStatusText).text = when {
            lic == null -> "Free"
            lic.exp == -1L -> "Premium · ${lic.plan} · lifetime"
            else -> "Premium · ${lic.plan} · until ${DateFormat.getDateInstance().format(Date(lic.exp * 1000))}"
        }
    }

    private fun showSettingsOrder() {
        // Prefers the licence's own order id, else the first known order id; the card is hidden
        // when there is neither.
        val orderId = license.licenseOrderId() ?: license.knownOrderIds().firstOrNull()
        findViewById<View>(R.id.settingsOrderCard).visibility = if (orderId == null) View.GONE else View.VISIBLE
        text(R.id.settingsOrderId).text = orderId ?: ""
    }

    /**
     * Maps each status to one line for the payment and restore cards. Only Pending carries server
     * text, in detail.
     */
    private fun statusText(status: LicenseManager.Status): String = when (status) {
        is LicenseManager.Status.Paid -> "Paid — Premium is active"
        is LicenseManager.Status.Pending -> "Waiting for the payment: ${status.detail}"
        is LicenseManager.Status.Failed -> "The payment failed or expired"
        is LicenseManager.Status.Revoked -> "This order's licence has been revoked"
        is LicenseManager.Status.Unknown -> "The server doesn't know this order"
        is LicenseManager.Status.Unusable ->
            if (status.testMode) "Paid, but the server issued a test licence this app can't accept"
            else "Paid, but this app couldn't accept the licence"
        is LicenseManager.Status.NetworkError -> "Couldn't reach the payment server"
    }

    private fun restore() {
        val status = text(R.id.restoreStatus)
        status.text = "Checking…"
        // The typed order id is trimmed before the check. Only Paid refreshes the premium line,
        // hides the payment card (which stops any poll) and updates the settings order; every
        // other status just sets the text.
        license.restore(findViewById<EditText>(R.id.restoreOrderInput).text.toString().trim()) { s ->
            status.text = statusText(s)
            if (s is LicenseManager.Status.Paid) { showPremium(); showInvoice(null); showSettingsOrder() }
        }
    }

    // ── Plans ───────────────────────────────────────────────────────────────────

    private fun showPlans(p: LicenseManager.Plans) {
        // Keeps the user's choice across a refresh when its id is still offered, else picks the
        // first plan. Precondition: p.list is non-empty, since first() throws on an empty list.
        if (p.list.none { it.id == selectedPlan }) selectedPlan = p.list.first().id
        val row = findViewById<LinearLayout>(R.id.planRow)
        // Rebuilds every chip on each call. A chip click sets selectedPlan and re-renders with the
        // same p, so exactly one chip carries the selected background.
        row.removeAllViews()
        for (plan in p.list) {
            val chip = layoutInflater.inflate(R.layout.plan_chip, row, false) as TextView
            chip.text = plan.label
            chip.setBackgroundResource(if (plan.id == selectedPlan) R.drawable.chip_selected else R.drawable.chip_outline)
            chip.setOnClickListener { selectedPlan = plan.id; showPlans(p) }
            row.addView(chip)
        }
        val plan = p.list.first { it.id == selectedPlan }
        // For example, price 2.0, currency "USDT" and duration "lifetime" give "2.00 USDT ·
        // lifetime".
        text(R.id.planPriceLabel).text = "%.2f %s · %s".format(plan.price, p.currency, plan.duration)
    }

    // ── Coins ───────────────────────────────────────────────────────────────────

    private fun showCoins(list: List<LicenseManager.Coin>) {
        coins = list
        // If the chosen coin is no longer in the new list, the old label and icon stay as they
        // were.
        coins.firstOrNull { it.id == selectedCoin }?.let { showCoin(it) }
    }

    private fun showCoin(coin: LicenseManager.Coin) {
        text(R.id.coinPickerLabel).text = coin.label
        CoinIcons.into(findViewById<ImageView>(R.id.coinPickerIcon), coin, this)
    }

    private fun openCoinPicker() {
        // Inflated with no parent, because the dialog supplies the window it is placed in.
        val view = layoutInflater.inflate(R.layout.coin_picker_dialog, null)
        val list = view.findViewById<ListView>(R.id.coinList)
        // One shared holder: the filter watcher replaces its list as the search text changes, and
        // the adapter and the row click read it. A row position therefore indexes the filtered
        // list, not coins.
        val shown = Ref.ObjectRef<List<LicenseManager.Coin>>().apply { element = coins }
        val adapter = CoinPickerAdapter(shown, this)
        list.adapter = adapter
        val dialog = AlertDialog.Builder(this).setView(view).create()
        list.setOnItemClickListener { _, _, position, _ ->
            val coin = shown.element[position]
            selectedCoin = coin.id
            showCoin(coin)
            dialog.dismiss()
        }
        val watcher = CoinFilterWatcher(shown, this, adapter, view.findViewById(R.id.coinEmpty), list)
        val search = view.findViewById<EditText>(R.id.coinSearch)
        search.addTextChangedListener(watcher)
        // Runs the filter once with the current search text, so the list and its empty view are
        // right before any typing.
        watcher.afterTextChanged(search.text)
        dialog.show()
    }

    // ── Payment ─────────────────────────────────────────────────────────────────

    private fun buy() {
        // With no plan it does nothing; with no coin it tells the user.
        val plan = selectedPlan ?: return
        val coin = selectedCoin ?: run { text(R.id.payStatus).text = "Choose a coin first"; return }
        val pay = findViewById<View>(R.id.payBtn)
        // The button stays disabled while the request runs, so a second tap cannot create a second
        // invoice. It is re-enabled in the callback before the destroyed check.
        pay.isEnabled = false
        text(R.id.payStatus).text = "Creating the invoice…"
        license.createInvoice(plan, coin) { invoice, error ->
            pay.isEnabled = true
            // A screen closed meanwhile starts no poll; the invoice is kept as pending for the next one.
            if (isDestroyed) return@createInvoice
            if (invoice != null) { showInvoice(invoice); showSettingsOrder() }
            else text(R.id.payStatus).text = error
        }
    }

    /** Shows [invoice] on the payment card and polls its status, or hides the card when null. */
    private fun showInvoice(invoice: LicenseManager.Invoice?) {
        // Stops the previous order's runnables and clears the last status before the new order is
        // shown or the card is hidden.
        stopPolling()
        text(R.id.payStatus).text = ""
        findViewById<View>(R.id.paymentCard).visibility = if (invoice == null) View.GONE else View.VISIBLE
        if (invoice == null) return
        text(R.id.payCoinLabel).text = invoice.coinLabel
        text(R.id.payAddress).text = invoice.depositAddress
        text(R.id.payAmount).text = invoice.sendAmount
        text(R.id.payOrderId).text = invoice.orderId
        expiresAtMs = invoice.expiresAtMs
        pollingOrder = invoice.orderId
        // Both are called directly, so the first countdown and the first server check happen at
        // once; each then schedules its own next run.
        tick.run()
        poll.run()
    }

    private fun stopPolling() {
        // With pollingOrder cleared, a checkLicense answer still in flight is ignored by the check
        // at the top of the poll callback.
        pollingOrder = null
        handler.removeCallbacks(tick)
        handler.removeCallbacks(poll)
    }

    private val tick = object : Runnable {
        override fun run() {
            if (pollingOrder == null) return
            // For example, 90 500 ms left is rounded up by formatCountdown to 91 s and shows
            // "1:31". Once remaining reaches 0 or less, the loop stops rescheduling.
            val remaining = expiresAtMs - System.currentTimeMillis()
            // With an unknown expiry, remaining is negative, so the text is cleared and the loop
            // stops until poll supplies an expiry.
            text(R.id.payCountdown).text = if (expiresAtMs > 0) LicenseManager.formatCountdown(remaining) else ""
            if (remaining > 0) handler.postDelayed(this, 1000)
        }
    }

    private val poll = object : Runnable {
        override fun run() {
            val orderId = pollingOrder ?: return
            license.checkLicense(orderId) { status ->
                if (pollingOrder != orderId) return@checkLicense
                text(R.id.payStatus).text = statusText(status)
                when (status) {
                    is LicenseManager.Status.Pending -> {
                        // Takes the server's expiry only when the invoice had none. It restarts
                        // tick, which had stopped for lack of an expiry.
                        if (expiresAtMs == 0L && status.expiresAtMs > 0) { expiresAtMs = status.expiresAtMs; tick.run() }
                        handler.postDelayed(this, POLL_MS)
                    }
                    is LicenseManager.Status.NetworkError -> handler.postDelayed(this, POLL_MS)
                    else -> {
                        // Any other status is final. Only Paid hides the card and refreshes the
                        // licence views; the rest leave the card showing their status line.
                        stopPolling()
                        if (status is LicenseManager.Status.Paid) {
                            findViewById<View>(R.id.paymentCard).visibility = View.GONE
                            showPremium()
                            showSettingsOrder()
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val POLL_MS = 5_000L
    }
}
