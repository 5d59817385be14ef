/*
 * Renders one subscription summary row at a given index. It pairs the subscription with an unread
 * value computed from the visible notifications, and passes the store, client, scope and callbacks
 * through unchanged.
 */
package net.zendeza.push

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription

@Composable
fun HomeSubscriptionItem(
    items: List<ThreadSubscription>,
    index: Int,
    accounts: List<LinkedServiceAccount>,
    client: PushApiClient,
    store: LocalStore,
    coroutineScope: CoroutineScope,
    onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
    onOpenThreadUrl: (String, String) -> Unit,
    visibleNotifications: List<PushNotificationItem>
) {
    val subscription = items[index]
    // Recomputed on each composition from visibleNotifications, so it follows whatever list the
    // caller passes.
    val unread = homeScreenUnreadFor(visibleNotifications, subscription)
    ThreadSubscriptionSummaryRow(
        subscription = subscription,
        unread = unread,
        accounts = accounts,
        client = client,
        store = store,
        coroutineScope = coroutineScope,
        onThreadSubscriptionsChanged = onThreadSubscriptionsChanged,
        onOpenThreadUrl = remember(onOpenThreadUrl) { HomeOpenSubscriptionUrl(onOpenThreadUrl) }
    )
}
