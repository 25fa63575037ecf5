/*
 * Rebuilds the picker's shared coin list after each edit to the search text, keeping only the
 * activity's coins whose matches accepts the text. It then redraws the adapter and shows either
 * the empty label or the list, never both.
 */
package com.dalvatec.wirebot

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Filters the coin picker live. */
class CoinFilterWatcher(
    private val shown: Ref.ObjectRef<List<LicenseManager.Coin>>,
    private val activity: MainActivity,
    private val adapter: CoinPickerAdapter,
    private val empty: TextView,
    private val list: ListView,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable counts as empty text and is passed to matches like any other filter.
        val filter = s?.toString() ?: ""
        shown.element = activity.coins.filter { it.matches(filter) }
        // This must come after the reassignment, because the adapter reads shown.element for its
        // count and rows.
        adapter.notifyDataSetChanged()
        empty.visibility = if (shown.element.isEmpty()) View.VISIBLE else View.GONE
        list.visibility = if (shown.element.isEmpty()) View.GONE else View.VISIBLE
    }
}
