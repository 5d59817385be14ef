/*
 * Immutable record of one linked service; only apiBaseUrl has a default (null), so callers must
 * pass every other field, including the nullable ones.
 */
package net.zendeza.push.data

data class LinkedServiceAccount(
    val serviceId: String,
    val displayName: String,
    val baseUrl: String,
    val apiBaseUrl: String? = null,
    val userId: String?,
    val deviceAuthToken: String?,
    val linkedAt: String?,
    val enabled: Boolean,
    val lastSyncedAt: String?,
)
