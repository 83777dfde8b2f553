/*
 * Immutable channel record; url, logo, group and stream id may be absent.
 */
package com.britelio.newapp

data class LiveChannel(val name: String, val url: String?, val logoUrl: String?, val group: String?, val streamId: Int? = null)
