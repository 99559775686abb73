/*
 * Mutable holder pairing a success flag, false by default, with optional result data.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.os.Bundle

class TaskResult {
    var isSuccess:Boolean = false
    var result:Bundle? = null
}
