/*
 * Encodes and decodes one flat JSON object of strings, numbers, booleans and nulls, which is all a
 * ShiftRecord needs; it keeps the shift model free of Android's org.json. Whole numbers decode as
 * Long, others as Double.
 */
package ca.pelberex.app.shift

object MiniJson {
    fun encode(map: Map<String, Any?>): String =
        map.entries.joinToString(",", "{", "}") { (k, v) -> quote(k) + ":" + value(v) }

    private fun value(v: Any?): String = when (v) {
        null -> "null"
        is String -> quote(v)
        is Boolean, is Int, is Long -> v.toString()
        is Number -> v.toDouble().let { if (it.isFinite()) it.toString() else "null" }
        else -> throw IllegalArgumentException("MiniJson cannot encode ${v.javaClass.name}")
    }

    private fun quote(s: String): String = buildString {
        append('"')
        for (c in s) when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }

    /** Throws IllegalArgumentException on anything that is not one flat object. */
    fun decode(s: String): Map<String, Any?> = Reader(s).run {
        val out = linkedMapOf<String, Any?>()
        expect('{')
        // An empty object, "{}", skips the key loop.
        if (peek() != '}') {
            do {
                val key = string()
                expect(':')
                out[key] = value()
            } while (take(','))
        }
        expect('}')
        // Only whitespace may follow the closing brace, because peek skips whitespace before
        // looking.
        if (peek() != null) fail("trailing text")
        out
    }

    private class Reader(val s: String) {
        var i = 0

        fun peek(): Char? {
            while (i < s.length && s[i].isWhitespace()) i++
            return s.getOrNull(i)
        }

        /**
         * Skips whitespace, then consumes the character only when it matches.
         */
        fun take(c: Char): Boolean = (peek() == c).also { if (it) i++ }

        fun expect(c: Char) {
            if (!take(c)) fail("expected '$c'")
        }

        fun fail(what: String): Nothing = throw IllegalArgumentException("$what at $i")

        /**
         * Any other first character goes to number, which fails on it, so nested objects and
         * arrays are rejected as bad numbers.
         */
        fun value(): Any? = when (peek()) {
            '"' -> string()
            't' -> word("true", true)
            'f' -> word("false", false)
            'n' -> word("null", null)
            else -> number()
        }

        fun word(w: String, v: Any?): Any? {
            // The whole literal must be present, so "tru" or "nul" fails.
            if (!s.startsWith(w, i)) fail("expected $w")
            i += w.length
            return v
        }

        fun number(): Number {
            val start = i
            // Takes digits, signs, dots and exponent letters without checking their order, so the
            // parses below do the validation: "42" gives Long 42, "4.2e1" gives Double 42.0, a
            // value too large for Long gives a Double, and "1-2" fails.
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val text = s.substring(start, i)
            return text.toLongOrNull() ?: text.toDoubleOrNull() ?: fail("bad number '$text'")
        }

        fun string(): String {
            expect('"')
            val sb = StringBuilder()
            while (true) {
                if (i >= s.length) fail("unterminated string")
                val c = s[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (i >= s.length) fail("unterminated escape")
                        when (val e = s[i++]) {
                            'u' -> {
                                if (i + 4 > s.length) fail("short \\u escape")
                                // Each escape is one UTF-16 code unit, so a surrogate pair arrives
                                // as two escapes and joins up in the builder; bad hex throws
                                // NumberFormatException, which is an IllegalArgumentException.
                                sb.append(s.substring(i, i + 4).toInt(16).toChar())
                                i += 4
                            }
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            'r' -> sb.append('\r')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000c')
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }
    }
}
