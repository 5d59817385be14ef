/*
 * Binds one notification to an open callback as a no-argument handler.
 */
package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem

fun openNotificationAction(onOpen: (PushNotificationItem) -> Unit, item: PushNotificationItem): () -> Unit {
    return { onOpen(item) }
}
