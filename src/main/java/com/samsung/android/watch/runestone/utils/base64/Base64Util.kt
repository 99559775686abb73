/*
 * Decodes Base64 text with the NO_WRAP flag and reads the bytes as UTF-8; the catch returns an
 * empty string.
 */
package com.samsung.android.watch.runestone.utils.base64

import android.util.Base64

import java.io.UnsupportedEncodingException

import kotlin.text.Charsets

object Base64Util {
  fun decodeString(str: String): String {
    return try {
      val bytes = Base64.decode(str, Base64.NO_WRAP)
      String(bytes, Charsets.UTF_8)
    } catch (e: UnsupportedEncodingException) {
      e.printStackTrace()
      ""
    }
  }
}
