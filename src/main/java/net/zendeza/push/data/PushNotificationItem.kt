/*
 * Immutable notification entry in which url is the only nullable field and unreadCount, defaulting
 * to 1, is the only defaulted one.
 */
package net.zendeza.push.data

data class PushNotificationItem(
    val notificationId: String,
    val serviceId: String,
    val serviceName: String,
    val type: String,
    val title: String,
    val body: String,
    val url: String?,
    val receivedAt: String,
    val read: Boolean,
    val unreadCount: Int = 1,
)
