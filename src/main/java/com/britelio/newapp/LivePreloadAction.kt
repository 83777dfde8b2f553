/*
 * Fetches live streams for every given category, turns them into channels tagged with the category
 * name, and publishes the combined list to LiveSession.
 */
package com.britelio.newapp

internal class LivePreloadAction(
    private val cats: List<LiveActivity.Category>,
    private val creds: XtreamApi.Creds,
    private val activity: LiveActivity
) : () -> Unit {

    override fun invoke() {
        try {
            val all = mutableListOf<LiveChannel>()
            cats.forEach { cat ->
                val json = getLiveStreams(creds, cat.id)
                activity.parseChannels(json).forEach { ch ->
                    all += LiveChannel(
                        name  = ch.title,
                        url   = buildLiveStreamUrl(creds, ch.streamId.toString()),
                        logoUrl = ch.logo.takeIf { it.isNotBlank() },
                        group = cat.name,
                        streamId = ch.streamId
                    )
                }
            }
            // The session is replaced only after every category loads; an exception discards
            // partial results and leaves the session unchanged.
            LiveSession.channels = all
            LiveSession.currentIndex = 0
        } catch (_: Exception) {}
    }
}
