/*
 * Draws picker rows from the same shown reference that the filter watcher replaces, so each redraw
 * uses the latest filtered list.
 */
package com.dalvatec.wirebot

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Coin rows: icon + ticker / name · network. */
class CoinPickerAdapter(
    private val shown: Ref.ObjectRef<List<LicenseManager.Coin>>,
    private val activity: MainActivity,
) : BaseAdapter() {

    override fun getCount() = shown.element.size
    override fun getItem(position: Int) = shown.element[position]
    /**
     * Ids are positions, so they shift whenever filtering changes the list.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows keep old content, so every field below is set again, including hiding the
        // check.
        val row = convertView
            ?: activity.layoutInflater.inflate(R.layout.coin_row, parent, false)
        val coin = shown.element[position]
        row.findViewById<TextView>(R.id.rowTicker).text = coin.ticker
        row.findViewById<TextView>(R.id.rowName).text =
            listOf(coin.name, coin.network).filter { it.isNotEmpty() }.joinToString(" · ")
        row.findViewById<TextView>(R.id.rowCheck).visibility =
            if (coin.id == activity.selectedCoin) View.VISIBLE else View.GONE
        CoinIcons.into(row.findViewById<ImageView>(R.id.rowIcon), coin, activity)
        return row
    }
}
