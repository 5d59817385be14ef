/*
 * Groups a service key, custom server, board name and thread number into one value that data-class
 * equality compares field by field.
 */
package net.zendeza.push

internal data class ParsedThreadTarget(
    val serviceKey: String,
    val customServer: String,
    val boardName: String,
    val threadNumber: Int,
)
