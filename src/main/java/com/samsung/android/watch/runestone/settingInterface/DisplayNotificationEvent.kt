/*
 * Immutable event object that carries one displayNotification flag, set at construction.
 */
package com.samsung.android.watch.runestone.settingInterface

class DisplayNotificationEvent {
    val displayNotification: Boolean

    constructor(displayNotification: Boolean) {
        this.displayNotification = displayNotification
    }
}
