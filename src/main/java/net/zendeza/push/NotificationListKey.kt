/*
 * Turns a per-notification key function into a lookup by index; an index outside the list throws.
 */
package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem

fun notificationListKey(key: (PushNotificationItem) -> Any, items: List<PushNotificationItem>): (Int) -> Any {
    return { index -> key(items[index]) }
}
