package com.samsung.android.watch.runestone.dataModel

enum class UserFeedback {
    UNKNOWN,  // No feedback or feedback is skipped
    WAITING,  // Waiting feedback
    POSITIVE,  // Positive feedback
    NEGATIVE;

    companion object {
        /**
         * Any string that is not an exact constant name yields UNKNOWN, the same value used for no
         * feedback.
         */
        fun fromString(feedback: String): UserFeedback {
            return try {
                valueOf(feedback)
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            } catch (e: NullPointerException) {
                UNKNOWN
            }
        }
    }
}
