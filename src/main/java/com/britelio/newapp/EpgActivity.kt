/*
 * Shows a short program guide for one channel as a read-only list. onCreate binds the views, reads
 * the stream id and channel name from the intent, and closes the screen if the id is blank.
 * Otherwise loadEpg fetches listings on a worker thread and turns each entry into a row. It then
 * hands the rows back to the UI thread, which updates the adapter and the loading state.
 */
package com.britelio.newapp

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread

class EpgActivity : AppCompatActivity() {

    private lateinit var title: TextView
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    private lateinit var adapter: SimpleListAdapter

    /**
     * Stays empty until onCreate reads the extra; a blank value ends the activity before any fetch
     * starts.
     */
    private var streamId = ""
    private var channelName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        title = findViewById(R.id.listTitle)
        progress = findViewById(R.id.progress)
        list = findViewById(R.id.recycler)

        // Trimming makes a whitespace-only id count as blank in the check below.
        streamId = intent.getStringExtra("stream_id")?.trim().orEmpty()
        channelName = intent.getStringExtra("channel_name") ?: "Channel"

        // EPG rows are display-only; clicks do nothing.
        adapter = SimpleListAdapter(emptyList()) { }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        if (streamId.isBlank()) {
            Toast.makeText(this, "Missing stream_id", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        loadEpg()
    }

    private fun setLoading(loading: Boolean, subtitle: String) {
        title.text = subtitle
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun loadEpg() {
        setLoading(true, "EPG – $channelName")

        // Rows are built entirely on the worker thread; views and the adapter are touched only
        // inside runOnUiThread.
        thread {
            try {
                val c = readCreds(this@EpgActivity)
                val json = getShortEpg(c, streamId, 6)

                // A missing or non-array "epg_listings" leaves rows empty rather than failing.
                val arr = json.optJSONArray("epg_listings")
                val rows = ArrayList<SimpleListAdapter.RowItem>()

                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)

                        val titleRaw = obj.optString("title", "")
                        // Each field tries its primary key, then the alternate key, then falls
                        // back to "".
                        val descRaw = obj.optString("description", obj.optString("desc", ""))
                        val start = obj.optString("start", obj.optString("start_timestamp", ""))
                        val end = obj.optString("end", obj.optString("end_timestamp", ""))

                        // A title that is blank after decoding is shown as "Program".
                        val decodedTitle = Base64Fix.decodeMaybe(titleRaw).ifBlank { "Program" }
                        val decodedDesc = Base64Fix.decodeMaybe(descRaw)

                        // The time line appears only when both ends are present. For example,
                        // start "10:00" and end "11:00" give "10:00 → 11:00"; if either is
                        // missing, the line is omitted.
                        val topLine = when {
                            start.isNotBlank() && end.isNotBlank() -> "$start → $end"
                            else -> ""
                        }

                        // Dropping the nulls avoids a stray newline; if both parts are blank, the
                        // subtitle is "".
                        val lines = listOfNotNull(
                            topLine.ifBlank { null },
                            decodedDesc.ifBlank { null }
                        ).joinToString("\n")

                        rows.add(
                            SimpleListAdapter.RowItem(
                                decodedTitle,
                                lines,
                                i.toString()
                            )
                        )
                    }
                }

                runOnUiThread {
                    setLoading(false, "EPG – $channelName")
                    // An empty result still reaches setItems, clearing the list, and also shows
                    // the toast.
                    if (rows.isEmpty()) Toast.makeText(this@EpgActivity, "No EPG data returned.", Toast.LENGTH_LONG).show()
                    adapter.setItems(rows)
                }

            } catch (e: Exception) {
                // Any failure, such as reading credentials, the request or parsing, keeps the
                // current rows and only reports the message.
                runOnUiThread {
                    setLoading(false, "EPG – $channelName")
                    Toast.makeText(this@EpgActivity, "EPG error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
