package com.britelio.newapp

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

/**
 * Adapter for a row of Home cards.
 *
 * - onFocusCard -> called when a card gains focus
 * - onOpen      -> called when a card is clicked; falls back to onMore if absent
 */
class HomeRowAdapter(
    private val items: List<HomeCard>,
    private val onMore: (() -> Unit)? = null,
    private val onOpen: ((HomeCard, Int) -> Unit)? = null,
    private val onFocusCard: (HomeCard, Int, View) -> Unit
) : RecyclerView.Adapter<HomeRowAdapter.VH>() {

    /**
     * One outline drawable per holder, reused each time the holder is rebound.
     */
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val img: ImageView = itemView.findViewById(R.id.cardImage)

        // Focus outline drawn over the card
        private val focusFrame: GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Radius and stroke scale with density, e.g. 16dp at 2.0 gives 32px.
            cornerRadius = dp(itemView, 16).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(itemView, 2), Color.parseColor("#EEFFFFFF")) // thin white outline
            // Starts hidden; applyFocus shows it only while the card is focused.
            alpha = 0
        }

        init {
            // Put frame above content
            itemView.foreground = focusFrame
        }

        fun bind(card: HomeCard) {
            // Trimming sends a whitespace-only URL to the grey placeholder.
            val url = card.imageUrl.trim()
            if (url.isNotBlank()) {
                Glide.with(itemView)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(img)
            } else {
                // With no URL, a grey fill replaces any image left from a recycled view; a load
                // still running for the view's earlier card is cancelled first.
                Glide.with(itemView).clear(img)
                img.setImageResource(android.R.color.darker_gray)
            }
        }

        fun applyFocus(v: View, hasFocus: Boolean) {
            // Depth effect
            v.animate().cancel()
            // Cancelling first stops an earlier scale run from finishing over this one; focus
            // grows the card 3.5% in 120 ms.
            v.animate()
                .scaleX(if (hasFocus) 1.035f else 1.0f)
                .scaleY(if (hasFocus) 1.035f else 1.0f)
                .setDuration(120)
                .setInterpolator(DecelerateInterpolator())
                .start()

            // White outline only on focus
            focusFrame.alpha = if (hasFocus) 255 else 0
            v.foreground = focusFrame
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_home_card, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val card = items[position]
        holder.bind(card)

        // Listeners are replaced on every bind so they capture this card and position.
        holder.itemView.setOnClickListener {
            // Prefer card click when provided
            if (onOpen != null) {
                // A card callback wins; onMore runs only without one; with neither, clicks do
                // nothing.
                onOpen.invoke(card, position)
            } else {
                onMore?.invoke()
            }
        }

        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            holder.applyFocus(v, hasFocus)
            // Losing focus only restores the look; the callback fires on gain only.
            if (hasFocus) onFocusCard(card, position, v)
        }
    }

    /**
     * Truncates toward zero, e.g. 2dp at density 1.5 gives 3px, at 0.75 gives 1px.
     */
    private fun dp(v: View, dp: Int): Int =
        (dp * v.resources.displayMetrics.density).toInt()
}
