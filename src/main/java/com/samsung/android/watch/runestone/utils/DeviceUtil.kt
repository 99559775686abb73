/*
 * Gathers device facts: build fields, the Android ID, the default locale, a sales code read from
 * hidden system properties through reflection, legacy NetworkInfo connectivity checks, a PBKDF2
 * hash of a device ID, and ship-mode detection. The sales code flows from getSystemProperty
 * through getCscCode into isChinaCsc, and toHex serves only the hash. Reflection failures are
 * caught and become null or false.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import java.lang.reflect.Method
import java.math.BigInteger
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

@Suppress("unused")
object DeviceUtil {

    val model: String
        get() = Build.MODEL

    val buildVersion: String
        get() = Build.VERSION.INCREMENTAL

    val isEngBinary: Boolean
        get() = if (Build.TYPE == "eng") {
            true
        } else false

    fun getAndroidId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getLanguage(): String {
        // Locale.toString joins language and country with an underscore, for example en_US, or
        // gives just en when no country is set.
        return Locale.getDefault().toString()
    }

    fun getCscCode(context: Context): String? {
        return getSystemProperty(context, "ro.csc.sales_code")
    }

    // SystemProperties is a hidden API, so it is reached through reflection
    private fun getSystemProperty(context: Context, key: String): String? {
        var ret: String? = null
        try {
            val loader = context.classLoader
            val systemProperties: Class<*> = loader.loadClass("android.os.SystemProperties")
            val getMethod: Method = systemProperties.getMethod("get", String::class.java)
            // A null result fails the cast to non-null String and, like a missing class or method,
            // lands in the catch, so the caller gets null.
            ret = getMethod.invoke(systemProperties, key) as String
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ret
    }

    fun isNetworkConnected(context: Context): Boolean {
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun isWiFiConnected(context: Context): Boolean {
        try {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Applies the same test as isNetworkConnected and also requires the legacy type to be
            // TYPE_WIFI, so an active cellular link returns false.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun generateStrongDeviceIDHash(deviceId: String?): String? {
        if (deviceId == null) return null
        val deviceIdCharArray = deviceId.toCharArray()
        val salt = "LINDOR".toByteArray()
        // The salt is fixed, so a given ID always hashes to the same value; 30 PBKDF2 iterations
        // with HMAC-SHA1 produce a 128-bit key, which is 16 bytes and 32 hex characters after
        // toHex.
        val keySpec = PBEKeySpec(deviceIdCharArray, salt, 30, 128)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        val token = factory.generateSecret(keySpec).encoded
        return toHex(token)
    }

    private fun toHex(array: ByteArray): String {
        val bi = BigInteger(1, array)
        var hex = bi.toString(16)
        // toString(16) drops leading zeros: bytes 00 0A give a, so the padding length is 2*2-1=3,
        // and formatting 0 with %03d prepends 000, giving 000a.
        val paddingLength = array.size * 2 - hex.length
        if (paddingLength > 0) {
            hex = String.format("%0" + paddingLength + "d", 0) + hex
        }
        return hex
    }

    fun isChinaCsc(context: Context): Boolean {
        val csc = getCscCode(context)
        // Only these three exact codes match; a null code or any other code returns false.
        return if (csc == "CHM" || csc == "CMCC" || csc == "CHC") {
            true
        } else false
    }

    val isShipMode: Boolean
        get() = try {
            // isProductDev catches its own failures and then reads false, so a build without the
            // vendor method reports ship mode as true.
            !isProductDev
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    // Debug.semIsProductDev is a vendor platform method, so it is reached through reflection;
    // builds without it read as not-dev
    private val isProductDev: Boolean by lazy {
        try {
            Debug::class.java.getMethod("semIsProductDev").invoke(null) as Boolean
        } catch (e: Exception) {
            false
        }
    }
}
