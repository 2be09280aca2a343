package ca.pelberex.app.diag

/**
 * Where the encoded diagnostic lines live between process lifetimes.
 */
interface LineStore {
    /** Append one line (no trailing newline needed). */
    fun append(line: String)

    /** Every persisted line in write order. */
    fun readAll(): List<String>

    /** Replace the store's contents. */
    fun replaceAll(lines: List<String>)
}
