/*
 * Shows LiveChannel names in a RecyclerView, highlights the focused row and passes the channel
 * itself to the focus and click callbacks. A long press toggles the channel in LiveFavoritesStore
 * and reports the result in a short toast.
 */
package com.britelio.newapp

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

class ChannelListAdapter(
    private val items: List<LiveChannel>,
    private val onChannelFocused: (LiveChannel) -> Unit,
    private val onChannelClicked: (LiveChannel) -> Unit
) : RecyclerView.Adapter<ChannelListAdapter.ChannelHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_osd_channel, parent, false)
        return ChannelHolder(v)
    }

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        val ch = items[position]
        holder.name.text = ch.name

        // Uses the same focus styling as the group list: a white label and visible underline while
        // focused, and a grey label and hidden underline otherwise. Only gaining focus calls the
        // callback.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                holder.name.setTextColor(Color.WHITE)
                holder.underline.visibility = View.VISIBLE
                onChannelFocused(ch)
            } else {
                holder.name.setTextColor(0xFFDDDDDD.toInt())
                holder.underline.visibility = View.INVISIBLE
            }
        }

        holder.itemView.setOnClickListener {
            onChannelClicked(ch)
        }

        // Long Press for Favorite Toggle
        holder.itemView.setOnLongClickListener {
            val ctx = holder.itemView.context
            val added = LiveFavoritesStore.toggleFavorite(ctx, ch)
            // The returned flag picks the toast text: true shows the added message and false the
            // removed one.
            val msg = if (added) "Added to Favorites" else "Removed from Favorites"
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            // Returning true consumes the long press, so a click does not also fire.
            true
        }
    }

    override fun getItemCount(): Int = items.size

    class ChannelHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.channelName)
        val underline: View = view.findViewById(R.id.channelUnderline)
    }
}
