package com.samsung.android.watch.runestone.utils

/**
 * StrUtil provides common utils for string related operation.
 */
object StrUtil {
    /**
     * Only adds the quotes. Quotes inside data stay as they are, so ab gives 'ab'.
     */
    fun dataTypeStringWithQuotes(data: String): String {
        return "'" + data + "'"
    }
}
