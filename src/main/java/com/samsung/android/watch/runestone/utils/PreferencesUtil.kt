/*
 * Wraps one private SharedPreferences file, named by PREF_NAME, with typed writers and readers.
 * Each put overload opens the file, stages one value and calls apply(), which updates the
 * in-memory copy at once and writes to disk in the background, so a get right after a put already
 * sees the new value. Each getter falls back to the caller's default both when the key is absent
 * and when it holds a value of another type, while get opens any named file instead.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.SharedPreferences

object PreferencesUtil {
    /**
     * Renaming this points every method except get at a different, empty file, so previously saved
     * values would no longer be found.
     */
    const val PREF_NAME = "com.samsung.runestone-gear"

    fun put(context: Context, key: String, value: String) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun put(context: Context, key: String, value: Boolean) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun put(context: Context, key: String, value: Int) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun put(context: Context, key: String, value: Long) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putLong(key, value)
        editor.apply()
    }

    fun put(context: Context, key: String, value: Float) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putFloat(key, value)
        editor.apply()
    }

    /**
     * A ClassCastException is thrown when the key was stored with another type, for example
     * put(ctx, k, 1) followed by getBoolean(ctx, k, false); the empty catch leaves result at
     * dftValue, so false is returned.
     */
    fun getBoolean(context: Context, key: String, dftValue: Boolean): Boolean {
        var result = dftValue
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        try {
            result =  sp.getBoolean(key, dftValue)
        } catch (e: java.lang.ClassCastException){
        }
        return result
    }

    fun getInt(context: Context, key: String, dftValue: Int): Int {
        var result = dftValue
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        try {
            result = sp.getInt((key), (dftValue))
        } catch (e:java.lang.ClassCastException){

        }

        return result
    }

    fun getLong(context: Context, key: String, dftValue: Long): Long {
        var result = dftValue
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        try {
            result = sp.getLong(key, dftValue)
        } catch (e:java.lang.ClassCastException) {

        }
        return result
    }

    /**
     * The return type is nullable only because the platform getter is declared nullable; with the
     * non-null default passed here, a missing key yields dftValue.
     */
    fun getString(context: Context, key: String, dftValue: String): String? {
        var result: String? = dftValue
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        try {
            result = sp.getString(key, dftValue)
        } catch (e:java.lang.ClassCastException) {

        }

        return result
    }
    fun getFloat(context: Context, key: String, dftValue: Float): Float {
        var result = dftValue
        val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        try {
            result =  sharedPreferences.getFloat(key, dftValue)
        } catch (e: ClassCastException){

        }
        return result
    }

    /**
     * Removing a key that is not present has no effect; like the put overloads, the change is
     * written asynchronously by apply().
     */
    fun remove(context: Context, key: String) {
        val sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * This ignores PREF_NAME and opens the file given by name, returning it for the caller to read
     * or edit directly.
     */
    fun get(context: Context, name: String): SharedPreferences {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }
}
