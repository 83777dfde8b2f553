/*
 * Builds a new OkHttpClient with default builder settings on each invocation.
 */
package com.britelio.newapp

import okhttp3.OkHttpClient

internal object LiveHttpClientFactory : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder().build()
}
