/*
 * Fetches a URL with one shared OkHttp client and returns the response body as text.
 */
package com.britelio.newapp

import okhttp3.OkHttpClient
import okhttp3.Request

object Api {

    private val client = OkHttpClient()

    fun getString(url: String): String {
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Non-2xx responses throw, and the body is discarded.
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code} for $url")
            return body
        }
    }

}
