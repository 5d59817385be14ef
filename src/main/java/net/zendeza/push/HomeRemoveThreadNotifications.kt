/*
 * Removes all of one thread's notifications from the store, then reloads the remaining list and
 * passes it to the callback.
 */
package net.zendeza.push

import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushNotificationItem

internal class HomeRemoveThreadNotifications(
    private val store: LocalStore,
    private val item: HomeNotificationThread,
    private val onNotificationsChanged: (List<PushNotificationItem>) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Duplicate IDs collapse into the set.
        store.removeNotifications(item.notifications.map { it.notificationId }.toSet())
        onNotificationsChanged(store.notifications())
    }
}
