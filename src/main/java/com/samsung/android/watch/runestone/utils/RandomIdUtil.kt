package com.samsung.android.watch.runestone.utils

import java.security.SecureRandom

/**
 * Makes random ids, such as the task ids that tie an account request to its reply.
 */
object RandomIdUtil {
    private const val ID_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private val random = SecureRandom()

    /**
     * Returns length letters and digits picked at random, e.g. "a8Kq0ZbT3x" for 10.
     */
    fun generateID(length: Int): String {
        val builder = StringBuilder(length)
        for (i in 0 until length) {
            builder.append(ID_CHARACTERS[random.nextInt(ID_CHARACTERS.length)])
        }
        return builder.toString()
    }
}
