/*
 * Renders one home-screen thread row at a given index and builds its action handlers from the
 * store and the change callbacks. Each handler is wrapped in remember, so the same instance is
 * reused across recompositions until one of its listed keys changes.
 */
package net.zendeza.push

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription

@Composable
fun HomeNotificationItem(
    items: List<HomeNotificationThread>,
    index: Int,
    store: LocalStore,
    onNotificationsChanged: (List<PushNotificationItem>) -> Unit,
    onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
    onOpenThreadUrl: (String, String) -> Unit
) {
    // Throws if index is outside items, so the index must come from this same list.
    val thread = items[index]
    NotificationInboxRow(
        thread = thread,
        onDismiss = remember(store, thread, onNotificationsChanged) {
            HomeRemoveThreadNotifications(store, thread, onNotificationsChanged)
        },
        onHide = thread.subscription?.let {
            remember(store, it, onThreadSubscriptionsChanged) { HomeHideThreadSubscription(store, it, onThreadSubscriptionsChanged) }
        },
        onToggleMute = thread.subscription?.let {
            remember(it, store, onThreadSubscriptionsChanged) { HomeToggleMuteMode(it, store, onThreadSubscriptionsChanged) }
        },
        onMarkRead = remember(store, thread, onNotificationsChanged, onThreadSubscriptionsChanged) {
            HomeMarkThreadRead(store, thread, onNotificationsChanged, onThreadSubscriptionsChanged)
        },
        onOpenUrl = remember(onOpenThreadUrl) { HomeOpenNotificationUrl(onOpenThreadUrl) }
    )
}
