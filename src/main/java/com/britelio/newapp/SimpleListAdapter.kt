/*
 * Feeds a RecyclerView from a list of RowItem rows. Each holder inflates item_row and shows the
 * row's title and subtitle in its two TextViews, and a tap hands that row's RowItem to onClick.
 * Only setItems changes the list, and it redraws every row.
 */
package com.britelio.newapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SimpleListAdapter(
    private var items: List<RowItem>,
    private val onClick: (RowItem) -> Unit
) : RecyclerView.Adapter<SimpleListAdapter.VH>() {

    data class RowItem(
        val title: String,
        val subtitle: String = "",
        val id: String = ""
    )

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.rowTitle)
        val subtitle: TextView = v.findViewById(R.id.rowSubtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.subtitle.text = item.subtitle
        // The listener is set again on each bind, so a recycled view reports the row it shows now
        // and not the one it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
    }

    fun setItems(newItems: List<RowItem>) {
        items = newItems
        notifyDataSetChanged()
    }
}
