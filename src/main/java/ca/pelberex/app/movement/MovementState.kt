package ca.pelberex.app.movement

/** What MovementDetector makes of the recent fixes. */
enum class MovementState { MOVING, DWELL, STOPPED, UNKNOWN }
