/*
 * A LineStore on one text file, one line per entry. A replace writes a temporary file beside it
 * and renames it over the old one, so a reader sees the old lines or the new, never half.
 */
package ca.pelberex.app.diag

import java.io.File
import java.io.IOException

class FileLineStore(private val file: File) : LineStore {
    override fun append(line: String) {
        file.parentFile?.mkdirs()
        file.appendText(line + "\n")
    }

    override fun readAll(): List<String> = if (file.exists()) file.readLines() else emptyList()

    override fun replaceAll(lines: List<String>) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(lines.joinToString("") { it + "\n" })
        if (!tmp.renameTo(file)) throw IOException("cannot replace $file")
    }
}
