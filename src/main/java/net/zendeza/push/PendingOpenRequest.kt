/*
 * Pairs a service id with a URL in one immutable value.
 */
package net.zendeza.push

data class PendingOpenRequest(
    val serviceId: String,
    val url: String,
)
