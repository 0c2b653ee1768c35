package com.ralralio.media

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import kotlin.math.roundToInt

/** A web address (http or https), which opens in a full-screen player rather than in place. */
fun Uri.isExternalUri(): Boolean = scheme == "http" || scheme == "https"

/** The key/value storage the pages of one user's bundle keep for their scripts. */
fun Context.prefs(bundleId: String, owner: String): SharedPreferences =
  getSharedPreferences("$bundleId-$owner.storage", Context.MODE_PRIVATE)

/** A size already in pixels (dp times density), rounded to whole pixels. */
fun roundToPixels(pixels: Float): Int = pixels.roundToInt()
