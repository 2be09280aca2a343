package ca.pelberex.app.shift

/** Irregularities noted on a shift record. */
enum class ShiftAnomaly {
    /** The clock anchor was from another boot, so time since it came from the epoch clock. */
    EPOCH_CLOCK_AFTER_REBOOT,
}
