/*
 * Immutable description of one service's identity, web and API addresses.
 */
package net.zendeza.push.data

data class ServiceConfig(
    val serviceId: String,
    val displayName: String,
    val baseUrl: String,
    val apiBaseUrl: String,
    val isAdultService: Boolean
)
