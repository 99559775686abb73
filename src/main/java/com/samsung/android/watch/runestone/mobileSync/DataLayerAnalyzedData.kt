/*
 * Payload subtype that adds nothing to the DataLayerData string it wraps.
 */
package com.samsung.android.watch.runestone.mobileSync

class DataLayerAnalyzedData(data: String) : DataLayerData(data) {

}
