/*
 * Marks all of one thread's notifications read, then reloads notifications and subscriptions from
 * the store and reports each to its callback.
 */
package net.zendeza.push

import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription

internal class HomeMarkThreadRead(
    private val store: LocalStore,
    private val item: HomeNotificationThread,
    private val onNotificationsChanged: (List<PushNotificationItem>) -> Unit,
    private val onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Duplicate IDs collapse in the set; an empty thread passes an empty set.
        store.markNotificationsRead(item.notifications.map { it.notificationId }.toSet())
        onNotificationsChanged(store.notifications())
        onThreadSubscriptionsChanged(store.threadSubscriptions())
    }
}
