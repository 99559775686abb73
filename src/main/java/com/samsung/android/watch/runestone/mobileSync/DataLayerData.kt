/*
 * Base holder for a sync payload string, exposed as mData.
 */
package com.samsung.android.watch.runestone.mobileSync

open class DataLayerData(data: String) {
    val mData: String = data
}
