/*
 * Holds the cached table name and column names for isColumnInSchema.
 */
@file:JvmName("MobileSyncDbManagerKt")

package com.samsung.android.watch.runestone.mobileSync

var FilteringTable: String = "";

var FilteringColumnsMap = mutableMapOf<String, Int>()
