/*
 * Returns the fixed ports 80 and 443, in that order.
 */
package app.styleable

object PortList {
    fun getPorts(): List<Int> = listOf(80, 443)
}
