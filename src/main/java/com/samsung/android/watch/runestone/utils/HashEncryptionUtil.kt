/*
 * Hashes a string or byte array with a named MessageDigest algorithm and returns the digest as
 * uppercase hex, two digits per byte. The string overload encodes with toByteArray, which uses
 * UTF-8 in Kotlin, and delegates to the byte overload.
 */
package com.samsung.android.watch.runestone.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object HashEncryptionUtil {
    @Throws(NoSuchAlgorithmException::class)
    fun getHashEncodedString(
        stringToEncode: String,
        algorithm: String?,
    ): String {
        val bytesToEncode = stringToEncode.toByteArray()
        return getHashEncodedString(bytesToEncode, algorithm)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun getHashEncodedString(
        bytesToEncode: ByteArray?,
        algorithm: String?,
    ): String {
        // Throws NoSuchAlgorithmException for an unknown algorithm name; a fresh instance per call
        // means calls share no digest state.
        val md: MessageDigest = MessageDigest.getInstance(algorithm)
        md.update(bytesToEncode)
        val digest: ByteArray = md.digest()
        return toHex(digest)
    }

    private fun toHex(hash: ByteArray): String {
        val hexString = StringBuffer()
        for (i in hash.indices) {
            // offset by 0x100 so every byte yields exactly two hex digits after the leading one is dropped
            val tmp = (hash[i].toInt() and 0xFF) + 0x100
            // Example: byte -1 gives 0x1FF, so "1ff" becomes "FF"; byte 10 gives 0x10A, so "10a"
            // becomes "0A".
            val hex = Integer.toString(tmp, 16).substring(1)
            hexString.append(hex.uppercase())
        }
        return hexString.toString()
    }
}
