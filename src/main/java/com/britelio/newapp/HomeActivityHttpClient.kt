/*
 * Each call builds a new OkHttpClient with default settings; no client is reused between calls.
 */
package com.britelio.newapp

import okhttp3.OkHttpClient

internal val httpClient: () -> OkHttpClient = {
    OkHttpClient.Builder().build()
}
