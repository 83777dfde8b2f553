/*
 * Returns a trimmed string, decoded from Base64 as UTF-8 text when it looks encoded and left
 * unchanged otherwise.
 */
package com.britelio.newapp

import android.util.Base64
import java.nio.charset.Charset

object Base64Fix {
    fun decodeMaybe(s: String?): String {
        val raw = s?.trim().orEmpty()
        if (raw.isEmpty()) return ""

        // cheap Base64-likely check (no regex)
        val looksLikeB64 =
            raw.length >= 8 &&
                    raw.length % 4 == 0 &&
                    raw.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' || it == '-' || it == '_' }

        // Strings shorter than eight characters, lengths not divisible by four, or any other
        // character skip decoding, so "abc" comes back as it is.
        if (!looksLikeB64) return raw

        return try {
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            val decoded = String(bytes, Charset.forName("UTF-8")).trim()
            // Blank decoded output or any decode failure falls back to the trimmed input.
            if (decoded.isNotBlank()) decoded else raw
        } catch (e: IllegalArgumentException) {
            raw
        } catch (e: Exception) {
            raw
        }
    }
}
