package net.zendeza.push

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.ThreadSubscription

@Composable
fun HomeNotificationItem(
    items: List<HomeNotificationThread>,
    index: Int,
    store: LocalStore,
    onNotificationsChanged: (HomeNotificationThread) -> Unit,
    onThreadSubscriptionsChanged: (ThreadSubscription) -> Unit,
    onOpenThreadUrl: (String, String) -> Unit
) {
    // Throws if index is outside items, so callers must pass an index taken from this same list.
    val thread = items[index]
    NotificationInboxRow(
        thread = thread,
        onDismiss = remember(store, thread, onNotificationsChanged, onThreadSubscriptionsChanged) {
            threadDismissAction(store, thread, onNotificationsChanged, onThreadSubscriptionsChanged)
        },
        onRemoveFilter = thread.subscription?.let {
            remember(store, it, onThreadSubscriptionsChanged) { subscriptionRemoveAction(store, it, onThreadSubscriptionsChanged) }
        },
        onAddFilter = thread.subscription?.let {
            remember(it, store, onThreadSubscriptionsChanged) { subscriptionAddAction(it, store, onThreadSubscriptionsChanged) }
        },
        onMarkRead = remember(store, thread, onNotificationsChanged) { threadReadAction(store, thread, onNotificationsChanged) },
        onOpenUrl = remember(onOpenThreadUrl) { openUrlAction(onOpenThreadUrl) }
    )
}
