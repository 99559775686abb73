/*
 * Base callback whose default onFinished ignores the reported error code.
 */
package com.samsung.android.watch.runestone.samsungAccount

import com.samsung.android.watch.runestone.utils.RunestoneInternerError

open class SAResult {
    open fun onFinished(errorCode: RunestoneInternerError) {
    }

}
