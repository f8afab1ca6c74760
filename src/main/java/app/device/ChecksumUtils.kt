/*
 * Sums the character codes of a string, so "ab" gives 97+98=195. Null gives 0.
 */
package app.device

object ChecksumUtils {
    fun checksum(s: String?): Int = s?.sumOf { it.code } ?: 0
}
