/*
 * Immutable snapshot of diagnostic results: notification permission, optional FCM token, optional
 * latest version, message text.
 */
package net.zendeza.push.data

data class DiagnosticState(
    val notificationPermission: Boolean,
    val fcmToken: String?,
    val latestVersion: VersionInfo?,
    val message: String,
)
