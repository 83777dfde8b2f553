/*
 * Holds one guide entry: a title, an optional description, and Long start and end values.
 */
package com.britelio.newapp

data class EpgNowProgram(
    val title: String,
    val desc: String?,
    val start: Long,
    val end: Long
)
