/*
 * Holds a status string and an HTTP status code, which defaults to zero.
 */
package net.zendeza.push.data

data class ThreadPageCheck(
    val status: String,
    val httpStatus: Int = 0,
)
