/*
 * Opens a notification's URL with its service ID; notifications without a URL are skipped
 * silently.
 */
package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem

internal class HomeOpenNotificationUrl(
    private val onOpenThreadUrl: (String, String) -> Unit,
) : Function1<PushNotificationItem, Unit> {
    override fun invoke(notification: PushNotificationItem) {
        notification.url
            ?.let { onOpenThreadUrl(notification.serviceId, it) }
    }
}
