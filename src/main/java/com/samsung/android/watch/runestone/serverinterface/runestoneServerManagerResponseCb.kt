package com.samsung.android.watch.runestone.serverinterface

/**
 * Open and not abstract, so it can be passed directly as a no-op callback.
 */
open class runestoneServerManagerResponseCb {

    // default does nothing; subclasses handle the result
    open fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
    }
}
