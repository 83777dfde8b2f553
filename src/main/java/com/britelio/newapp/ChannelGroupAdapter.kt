/*
 * Binds a fixed list of group names to RecyclerView rows and styles the focused row. It reports
 * focus and click events to the caller's callbacks, passing the row position and the name. Each
 * view holder exposes the label and an underline view that marks focus.
 */
package com.britelio.newapp

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelGroupAdapter(
    private val groups: List<String>,
    private val onGroupFocused: (Int, String) -> Unit,   // pos, group
    private val onGroupClicked: (Int, String) -> Unit    // pos, group
) : RecyclerView.Adapter<ChannelGroupAdapter.GroupHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_channel_group, parent, false)
        return GroupHolder(v)
    }

    override fun onBindViewHolder(holder: GroupHolder, position: Int) {
        val g = groups[position]
        holder.name.text = g
        
        // Gaining focus turns the label white, shows the underline and notifies the caller. Losing
        // focus restores the grey label and hides the underline, and INVISIBLE keeps its layout
        // space.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                holder.name.setTextColor(Color.WHITE)
                holder.underline.visibility = View.VISIBLE
                onGroupFocused(position, g)
            } else {
                holder.name.setTextColor(0xFFDDDDDD.toInt())
                holder.underline.visibility = View.INVISIBLE
            }
        }

        holder.itemView.setOnClickListener {
            // The position passed is the one captured when the row was bound.
            onGroupClicked(position, g)
        }
    }

    override fun getItemCount(): Int = groups.size

    class GroupHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.groupName)
        val underline: View = view.findViewById(R.id.groupUnderline)
    }
}
