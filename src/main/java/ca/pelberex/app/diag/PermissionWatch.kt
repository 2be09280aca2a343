/*
 * Turns the current permission grants into a comparable string, and reports a change only between
 * two known snapshots.
 */
package ca.pelberex.app.diag

/**
 * Permission-change detection: encodes the grant set as a snapshot string so
 * a later snapshot can be compared against it. Notifications are "n/a" when
 * not applicable.
 */
object PermissionWatch {
    /**
     * A null notifications flag prints as n/a, for example
     * fine=true,coarse=true,notifications=n/a.
     */
    fun encode(fine: Boolean, coarse: Boolean, notifications: Boolean?): String =
        "fine=$fine,coarse=$coarse,notifications=${notifications ?: "n/a"}"

    /**
     * True only when we have a previous snapshot to compare against and it
     * differs from the current one. An absent previous snapshot is a baseline,
     * not a change.
     */
    fun changed(previous: String?, now: String): Boolean =
        previous != null && previous != now
}
