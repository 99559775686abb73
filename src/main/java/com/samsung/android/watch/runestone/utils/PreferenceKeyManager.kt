package com.samsung.android.watch.runestone.utils

/**
 * Top-level names that differ only by their two-letter suffix.
 */
val SENSITIVE_INFO_NAME_LC = "runestone-si-LC"
val SENSITIVE_INFO_NAME_CM = "runestone-si-CM"
val SENSITIVE_INFO_NAME_KW = "runestone-si-KW"
val SENSITIVE_INFO_NAME_UR = "runestone-si-UR"
val SENSITIVE_INFO_NAME_EV = "runestone-si-EV"
val SENSITIVE_INFO_NAME_RL = "runestone-si-RL"
