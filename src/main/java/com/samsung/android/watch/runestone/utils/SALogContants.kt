/*
 * Holds compile-time string constants in two groups, screen identifiers and event identifiers, for
 * logging calls elsewhere to reference. As const vals they are inlined at each use site, so
 * changing a value requires recompiling its callers.
 */
package com.samsung.android.watch.runestone.utils

object SALogContants {
    /**
     * for screen id
     */
    const val SCREEN_ID_SA_LOGGING_POPUP = "CS100"
    const val SCREEN_ID_MAIN_VIEW = "CS101"
    const val SCREEN_ID_CUSTOMIZED_APPS_VIEW = "CS120"
    const val SCREEN_ID_DATA_MANAGEMENT_VIEW = "CS130"
    const val SCREEN_ID_ERASE_VIEW = "CS140"
    const val SCREEN_ID_HELP_VIEW = "CS105"
    const val SCREEN_ID_RETRY_VIEW = "CS106"

    /**
     * for event id
     */
    const val EVENT_ID_CONSENT_CUSTOMIZATION_SERVICE = "CS1000"
    const val EVENT_ID_USE_CUSTOMIZATION_SERVICE = "CS1101"
    const val EVENT_ID_CUSTOMIZED_APPS = "CS1103"
    const val EVENT_ID_OPERATION_ON_CUSTOMIZED_APP = "CS1201"
    const val EVENT_ID_DATA_MANAGEMENT = "CS1104"
    const val EVENT_ID_OPERATION_ON_DATA_MANAGEMENT = "CS1301"
    const val EVENT_ID_LOCATION_KEY = "CS1304"
    const val EVENT_ID_ERASE = "CS1401"
    const val EVENT_ID_ERASE_PERSONAL_DATA = "CS1112"
    const val EVENT_ID_MAIN_HELP = "CS1115"
    const val EVENT_ID_CUSTOMIZED_APP_HELP = "CS1202"
    const val EVENT_ID_DATA_MANAGEMENT_HELP = "CS1302"
    const val EVENT_ID_RETRY = "CS1060"
}
