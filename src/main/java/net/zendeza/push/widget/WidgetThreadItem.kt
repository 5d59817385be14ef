/*
 * Immutable value holding one thread's service, board, title, URL, receive time, unread count and
 * mute/pin flags.
 */
package net.zendeza.push.widget

data class WidgetThreadItem(
    val serviceId: String,
    val serviceName: String,
    val boardLabel: String,
    val title: String,
    val url: String,
    val receivedAt: String,
    val unreadCount: Int,
    val muted: Boolean,
    val pinned: Boolean,
)
