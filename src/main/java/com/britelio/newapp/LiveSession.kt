/*
 * Shared in-memory channel list, selected index starting at -1, and current EPG entries.
 */
package com.britelio.newapp

object LiveSession {
    var channels: List<LiveChannel> = emptyList()
    var currentIndex: Int = -1
    var epgNow: Map<String, EpgNowProgram> = emptyMap()
}
