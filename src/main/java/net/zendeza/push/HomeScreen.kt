/*
 * Builds the home list: a search field, notifications grouped into one card per thread, then the
 * visible registered threads. homeNotificationThreads turns stored notifications and subscriptions
 * into HomeNotificationThread entries. It drops hidden threads, sums unread counts and marks the
 * thread matching a pending open request. HomeScreen filters these by the search text and hands
 * rows to HomeNotificationItem and HomeSubscriptionItem, passing along the store and the AppLists
 * change callbacks. NotificationInboxRow and ThreadSubscriptionSummaryRow draw single cards and
 * leave actions to callbacks, except unsubscribe, which runs in the coroutine scope the caller
 * supplies.
 */
package net.zendeza.push

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription
import net.zendeza.push.widget.ZendezaWidgetData

/**
 * Groups notifications into one entry per thread, as the widget does, leaving out hidden threads.
 */
internal fun homeNotificationThreads(
    notifications: List<PushNotificationItem>,
    subscriptions: List<ThreadSubscription>,
    highlighted: PendingOpenRequest?,
): List<HomeNotificationThread> =
    notifications
        .groupBy { ZendezaWidgetData.notificationInboxKey(it) }
        .mapNotNull { (key, group) ->
            val subscription = group.firstNotNullOfOrNull { ZendezaWidgetData.findNotificationSubscription(it, subscriptions) }
            // The subscription is the first one any notification in the group matches. If it is
            // hidden, the whole thread is dropped; a thread with no matching subscription is kept.
            if (subscription?.hidden == true) return@mapNotNull null
            // groupBy never yields an empty group, so maxBy always has an element. Read
            // notifications add nothing, and each unread one adds its unreadCount but at least 1:
            // unread counts 0 and 3 give 1 + 3 = 4.
            HomeNotificationThread(
                key = key,
                latest = group.maxBy { it.receivedAt },
                notifications = group,
                subscription = subscription,
                unreadCount = group.filterNot { it.read }.sumOf { it.unreadCount.coerceAtLeast(1) },
                highlighted = highlighted != null && group.any {
                    // Highlighted when any notification has the request's service and a thread URL
                    // equal to the request's after both pass normalizeThreadUrl, so URL forms that
                    // normalize alike still match.
                    it.serviceId == highlighted.serviceId &&
                        it.url?.let(ZendezaWidgetData::normalizeThreadUrl) == ZendezaWidgetData.normalizeThreadUrl(highlighted.url)
                },
            )
        }

/**
 * Sums the unread notifications among the visible ones that belong to the subscription's thread.
 */
fun homeScreenUnreadFor(visibleNotifications: List<PushNotificationItem>, subscription: ThreadSubscription): Int =
    visibleNotifications
        .filter {
            // Same rule as the thread unread count: only unread notifications of the
            // subscription's service whose normalized URL equals the subscription's, each counting
            // at least 1.
            !it.read && it.serviceId == subscription.serviceId &&
                it.url?.let(ZendezaWidgetData::normalizeThreadUrl) == ZendezaWidgetData.normalizeThreadUrl(subscription.url)
        }
        .sumOf { it.unreadCount.coerceAtLeast(1) }

@Composable
internal fun HomeScreen(
    lists: AppLists,
    client: PushApiClient,
    highlighted: PendingOpenRequest?,
    onOpenThreadUrl: (String, String) -> Unit,
) {
    // rememberSaveable keeps the search text across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    val threads = homeNotificationThreads(lists.notifications.value, lists.threadSubscriptions.value, highlighted)
        .filter { it.matches(query) }
    // Hidden subscriptions are left out of the registered list, just as their threads are left out
    // of the notification cards.
    val visibleSubscriptions = lists.threadSubscriptions.value.filterNot { it.hidden }
    // Taken from the search-filtered threads, so the unread counts on subscription rows also
    // follow the current search.
    val visibleNotifications = threads.flatMap { it.notifications }
    // Keys combine service, board and thread number under a subscription prefix. LazyColumn needs
    // keys unique across all its items, thread rows included.
    val subscriptionKey = HomeItemsKeyLookup(
        { (it as ThreadSubscription).let { s -> "subscription|${s.serviceId}|${s.boardName}|${s.threadNumber}" } },
        visibleSubscriptions,
    )
    val coroutineScope = rememberCoroutineScope()
    // Both sections and the search field share this one LazyColumn, so they scroll together.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("検索") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // Checked after the search filter, so a search with no hits also shows the empty text.
        if (threads.isEmpty()) item { Text("通知はありません") }
        items(threads.size, homeNotificationKey({ it.key }, threads), homeNotificationContentType(HomeNotificationNullContentType, threads)) { index ->
            HomeNotificationItem(
                items = threads,
                index = index,
                store = lists.store,
                onNotificationsChanged = lists.onNotificationsChanged,
                onThreadSubscriptionsChanged = lists.onThreadSubscriptionsChanged,
                onOpenThreadUrl = onOpenThreadUrl,
            )
        }
        item { Text("登録スレッド", style = MaterialTheme.typography.titleMedium) }
        // A subscription whose lookup yields no key uses its index as the key.
        items(
            visibleSubscriptions.size,
            key = { index -> subscriptionKey(index) ?: index },
            contentType = HomeItemsContentTypeLookup(HomeItemsNullContentType, visibleSubscriptions),
        ) { index ->
            HomeSubscriptionItem(
                items = visibleSubscriptions,
                index = index,
                accounts = lists.accounts.value,
                client = client,
                store = lists.store,
                coroutineScope = coroutineScope,
                onThreadSubscriptionsChanged = lists.onThreadSubscriptionsChanged,
                onOpenThreadUrl = onOpenThreadUrl,
                visibleNotifications = visibleNotifications,
            )
        }
    }
}

@Composable
fun NotificationInboxRow(
    thread: HomeNotificationThread,
    onDismiss: () -> Unit,
    onHide: (() -> Unit)?,
    onToggleMute: (() -> Unit)?,
    onMarkRead: () -> Unit,
    onOpenUrl: (PushNotificationItem) -> Unit,
) {
    val latest = thread.latest
    // The card of the thread opened from a notification is tinted with primaryContainer; the
    // others keep the default card colors.
    val colors = if (thread.highlighted) {
        CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    } else {
        CardDefaults.cardColors()
    }
    Card(colors = colors, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(latest.serviceName, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                Text(ZendezaWidgetData.lineDateLabel(latest.receivedAt), style = MaterialTheme.typography.labelMedium)
                // The unread badge appears only for a positive count, formatted by
                // unreadBadgeLabel.
                if (thread.unreadCount > 0) {
                    Text(
                        "未読 ${ZendezaWidgetData.unreadBadgeLabel(thread.unreadCount)}",
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            if (thread.highlighted) Text("通知から開いたスレッド", color = MaterialTheme.colorScheme.primary)
            Text(latest.title, style = MaterialTheme.typography.titleMedium)
            Text(latest.body, style = MaterialTheme.typography.bodyMedium)
            FlowRow {
                TextButton(onClick = { onOpenUrl(latest) }) { Text("開く") }
                TextButton(onClick = onMarkRead) { Text("既読") }
                TextButton(onClick = onDismiss) { Text("削除") }
                // A null callback leaves its button out, so callers decide whether hide and mute
                // are offered.
                onHide?.let { TextButton(onClick = it) { Text("非表示") } }
                onToggleMute?.let {
                    TextButton(onClick = it) {
                        // The label only reflects whether the subscription is in all_day mode, and
                        // a thread without a subscription shows the mute label. What the toggle
                        // does is up to the callback.
                        Text(if (thread.subscription?.muteMode == "all_day") "ミュート解除" else "終日ミュート")
                    }
                }
            }
        }
    }
}

@Composable
fun ThreadSubscriptionSummaryRow(
    subscription: ThreadSubscription,
    unread: Int,
    accounts: List<LinkedServiceAccount>,
    client: PushApiClient,
    store: LocalStore,
    coroutineScope: CoroutineScope,
    onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
    onOpenThreadUrl: (ThreadSubscription) -> Unit,
) {
    // The first account linked to the subscription's service; without one, the unsubscribe button
    // is not shown.
    val account = accounts.firstOrNull { it.serviceId == subscription.serviceId }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(ZendezaWidgetData.threadBoardLabel(subscription), style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f))
                if (subscription.pinned) Text("ピン", modifier = Modifier.padding(start = 8.dp))
                // Any mode other than off, time mode included, shows the muted label.
                if (subscription.muteMode != "off") Text("ミュート中", modifier = Modifier.padding(start = 8.dp))
                if (unread > 0) {
                    Text("未読 $unread", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(start = 8.dp))
                }
            }
            Text(ZendezaWidgetData.subscriptionTitle(subscription), style = MaterialTheme.typography.titleMedium)
            Row {
                TextButton(onClick = { onOpenThreadUrl(subscription) }) { Text("開く") }
                Spacer(Modifier.weight(1f))
                if (account != null) {
                    TextButton(onClick = {
                        coroutineScope.launch {
                            // Launched in the scope the caller passed in, not one remembered by
                            // this row.
                            unsubscribeThreadAndRefresh(client, account, subscription, store, onThreadSubscriptionsChanged)
                        }
                    }) { Text("解除") }
                }
            }
        }
    }
}
