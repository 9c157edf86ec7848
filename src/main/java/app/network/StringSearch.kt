/*
 * Provides a substring test over CharSequences that accepts null input. contains always ignores
 * case: it tries every start offset in turn and passes each comparison to regionMatches.
 * regionMatches uses String.regionMatches when both values are Strings and compares char by char
 * otherwise.
 */
package app.network

object StringSearch {
    fun contains(str: CharSequence?, substring: CharSequence?): Boolean {
        if ((str != null) && (substring != null)) {
            val substringLength = substring.length
            // lastIndex is the last start at which the substring still fits: for "abcd" and "cd"
            // it is 2, tried after 0 and 1. A substring longer than str makes it negative and the
            // result false, and an empty substring matches at 0.
            val lastIndex: Int = (str.length - substringLength)
            if (lastIndex >= 0) {
                var i: Int = 0
                while (true) {
                    if (regionMatches(str, true, i, substring, 0, substringLength)) {
                        return true
                    } else if (i == lastIndex) {
                        return false
                    }
                    i++
                }
            }
        }
        return false
    }

    fun regionMatches(
        cs: CharSequence,
        ignoreCase: Boolean,
        thisStart: Int,
        substring: CharSequence,
        otherStart: Int,
        length: Int
    ): Boolean {
        return if (cs is String && substring is String) cs.regionMatches(
            thisStart,
            substring,
            otherStart,
            length,
            ignoreCase
        )
        else {
            var indexThis = thisStart
            var indexOther = otherStart
            var remaining = length

            while (remaining-- > 0) {
                val char1 = cs[indexThis++]
                val char2 = substring[indexOther++]
                if (char1 == char2) continue
                if (!ignoreCase) return false
                // Checking the uppercase forms first and then the lowercase forms catches
                // characters whose case mappings agree in only one direction.
                if (char1.uppercaseChar() != char2.uppercaseChar()) {
                    if (char1.lowercaseChar() != char2.lowercaseChar()) return false
                }
            }
            true
        }
    }
}
