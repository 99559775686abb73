/*
 * Tags the three payload kinds: configure, analyzed and context data.
 */
package com.samsung.android.watch.runestone.mobileSync

enum class DataLayerDataType {
    DATA_LAYER_DATA_CONFIGURE_DATA,
    DATA_LAYER_DATA_ANALYZED_DATA,
    DATA_LAYER_DATA_CONTEXT_DATA
}
