/*
 * Immutable holder for an item name, its boolean value and an mType integer.
 */
package com.samsung.android.watch.runestone.settingInterface

class DataItemChanged {
    val item: String
    val value: Boolean
    val mType: Int

    constructor(item: String, value: Boolean, mType: Int) {
        this.item = item
        this.value = value
        this.mType = mType
    }
}
