/*
 * Groups one thread's notifications under a key with their latest item, optional subscription,
 * unread count and highlight flag. It also offers case-insensitive text search over the latest
 * item and subscription.
 */
package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription

data class HomeNotificationThread(
    val key: String,
    val latest: PushNotificationItem,
    val notifications: List<PushNotificationItem>,
    val subscription: ThreadSubscription?,
    val unreadCount: Int,
    val highlighted: Boolean,
) {
    /**
     * True if the lowercased query is a substring of any listed field. A null url or subscription
     * field becomes an empty string. Older notifications are not searched, and an empty query
     * matches every thread. For example, "Abc" matches a board title "xabcx".
     */
    fun matches(query: String): Boolean {
        val lowerQuery = query.lowercase()
        return listOf(
            latest.serviceName,
            latest.title,
            latest.body,
            latest.url.orEmpty(),
            subscription?.displayName.orEmpty(),
            subscription?.boardName.orEmpty(),
            subscription?.boardTitle.orEmpty(),
            subscription?.title.orEmpty(),
            subscription?.threadNumber?.toString().orEmpty(),
        ).any { value -> value.lowercase().contains(lowerQuery) }
    }
}
