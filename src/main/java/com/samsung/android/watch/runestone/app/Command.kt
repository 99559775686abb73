/*
 * The two commands an ActiveCommand callback can be given.
 */
package com.samsung.android.watch.runestone.app

enum class Command {
    REFRESH_COMMAND,
    RETRY_COMMAND
}
