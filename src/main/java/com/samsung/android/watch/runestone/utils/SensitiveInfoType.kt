package com.samsung.android.watch.runestone.utils

/**
 * This class defines sensitive information type.
 */
enum class SensitiveInfoType  {
    RL,           // Real-location
    EV,           // Exercise volume
    CM,           // Communcation
    KW,           // Keyword
    UR,           // UX research
    /**
     * SALogUtil matches this constant by name, so renaming it stops that status log.
     */
    LC,           // Location content
    UNDEFINED_SI
}
