/*
 * Maps an index to the content type of the notification at that position in the captured list.
 */
package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem

fun notificationListContentType(
    contentType: (PushNotificationItem) -> Any?,
    items: List<PushNotificationItem>
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
