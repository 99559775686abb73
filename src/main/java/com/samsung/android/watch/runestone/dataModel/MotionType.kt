/*
 * Enumerates motion states, each flagged by whether it is a valid motion or a logging marker, and
 * maps integer event codes or exact names onto them, falling back to UNKNOWN.
 */
package com.samsung.android.watch.runestone.dataModel

enum class MotionType(val isValid: Boolean) {
    UNKNOWN(false),
    STATIONARY(true),
    WALK(true),
    RUN(true),
    VEHICLE(true),
    LOGGING_START(false),
    LOGGING_END(false);

    companion object {
        /**
         * Codes 1 to 4 index ordinals directly, so 2 gives WALK; 0, negatives and 5 upward give
         * UNKNOWN.
         */
        fun convertType(eventType: Int): MotionType {
            if (eventType in 1..4) {
                return values()[eventType]
            }
            return UNKNOWN
        }

        fun getMotion(motion: String): MotionType {
            return try {
                valueOf(motion)
            } catch (exception: IllegalArgumentException) {
                UNKNOWN
            } catch (exception: NullPointerException) {
                UNKNOWN
            }
        }
    }
}
