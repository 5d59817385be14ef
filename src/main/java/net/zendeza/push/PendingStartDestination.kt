/*
 * Holds a screen name as a plain string rather than a Screen entry.
 */
package net.zendeza.push

data class PendingStartDestination(
    val screen: String,
)
