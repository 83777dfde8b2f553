/*
 * Exposes the Xtream calls as top-level functions, so callers can drop the XtreamApi prefix while
 * one implementation serves both. Each function passes its arguments unchanged to XtreamApi and
 * adds no checks or state, so any exception from XtreamApi reaches the caller as is.
 */
package com.britelio.newapp

import android.content.Context
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Funciones top-level que delegan a XtreamApi para mantener una sola implementación.

fun readCreds(ctx: Context): XtreamApi.Creds = XtreamApi.readCreds(ctx)

fun buildLiveStreamUrl(creds: XtreamApi.Creds, streamId: String): String =
    XtreamApi.buildLiveStreamUrl(creds, streamId)

fun buildMovieUrl(creds: XtreamApi.Creds, streamId: String): String =
    XtreamApi.buildMovieUrl(creds, streamId)

fun buildEpisodeUrl(creds: XtreamApi.Creds, episodeId: String): String =
    XtreamApi.buildEpisodeUrl(creds, episodeId)

@Throws(IOException::class, JSONException::class)
fun getLiveCategories(creds: XtreamApi.Creds): JSONArray =
    XtreamApi.getLiveCategories(creds)

@Throws(IOException::class, JSONException::class)
fun getLiveStreams(creds: XtreamApi.Creds, categoryId: String): JSONArray =
    XtreamApi.getLiveStreams(creds, categoryId)

fun getVodCategories(creds: XtreamApi.Creds): JSONArray =
    XtreamApi.getVodCategories(creds)

fun getVodStreams(creds: XtreamApi.Creds, categoryId: String): JSONArray =
    XtreamApi.getVodStreams(creds, categoryId)

fun getSeriesCategories(creds: XtreamApi.Creds): JSONArray =
    XtreamApi.getSeriesCategories(creds)

fun getSeries(creds: XtreamApi.Creds, categoryId: String): JSONArray =
    XtreamApi.getSeries(creds, categoryId)

@Throws(IOException::class, JSONException::class)
fun getSeriesInfo(creds: XtreamApi.Creds, seriesId: String): JSONObject =
    XtreamApi.getSeriesInfo(creds, seriesId)

/**
 * The default limit here is 4, while calling XtreamApi.getShortEpg directly without a limit sends
 * 6, so the two paths request different amounts of EPG by default.
 */
@Throws(IOException::class, JSONException::class)
fun getShortEpg(creds: XtreamApi.Creds, streamId: String, limit: Int = 4): JSONObject =
    XtreamApi.getShortEpg(creds, streamId, limit)
