/*
 * Callback that receives an optional status event and a Command.
 */
package com.samsung.android.watch.runestone.app

import com.samsung.android.watch.runestone.settingInterface.StatusChangedEvent

interface ActiveCommand {
    fun activeCommand(activeObj: StatusChangedEvent?, cmd: Command)
}
