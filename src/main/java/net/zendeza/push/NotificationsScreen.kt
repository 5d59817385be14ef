/*
 * Lists stored notifications in a pager with one tab per NotificationFilter, each page showing
 * that filter's notifications. Opening a notification marks it read in the store, reloads the
 * lists and then opens its thread URL. Deleting removes it and reloads. The bulk buttons clear or
 * mark everything in the same store-then-reload way. NotificationRow draws one card, labelled with
 * the board of a matching thread subscription when there is one.
 */
package net.zendeza.push

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription
import net.zendeza.push.widget.ZendezaWidgetData

/**
 * The notifications a filter tab lists: All lists every one, the others those of their type.
 */
internal fun NotificationFilter.select(notifications: List<PushNotificationItem>): List<PushNotificationItem> =
    notifications.filter { type == null || it.type == type }

@Composable
internal fun NotificationsScreen(lists: AppLists, onOpenThreadUrl: (String, String) -> Unit) {
    val store = lists.store
    val pagerState = rememberPagerState { NotificationFilter.entries.size }
    // Each action changes the store first and then calls lists.reload, so lists.notifications
    // shows the change. A notification without a URL is only marked read.
    val onOpen: (PushNotificationItem) -> Unit = remember {
        { item ->
            store.markNotificationsRead(setOf(item.notificationId))
            lists.reload()
            item.url?.let { onOpenThreadUrl(item.serviceId, it) }
        }
    }
    val onDelete: (PushNotificationItem) -> Unit = remember {
        { item ->
            store.removeNotification(item.notificationId)
            lists.reload()
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row {
            // Both bulk actions act on every stored notification, not just those of the current
            // tab.
            TextButton(onClick = { store.markAllRead(); lists.reload() }) { Text("すべて既読") }
            TextButton(onClick = { store.clearNotifications(); lists.reload() }) { Text("すべて削除") }
        }
        PagerTabs(pagerState, NotificationFilter.entries.map { it.label }) { pagerState.animateToNotificationPage(it) }
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            val items = NotificationFilter.entries[page].select(lists.notifications.value)
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The empty text sits alongside the items call, which then has zero rows.
                if (items.isEmpty()) item { Text("通知はありません", Modifier.padding(top = 12.dp)) }
                items(
                    items.size,
                    notificationListKey({ it.notificationId }, items),
                    notificationListContentType(NotificationListNullContentType, items),
                    notificationListItemContent(items, lists.threadSubscriptions.value, onOpen, onDelete),
                )
            }
        }
    }
}

@Composable
fun NotificationRow(
    item: PushNotificationItem,
    threadSubscriptions: List<ThreadSubscription>,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // No matching subscription leaves boardLabel null, which listOfNotNull drops, so the header
    // shows only the service name.
    val boardLabel = ZendezaWidgetData.findNotificationSubscription(item, threadSubscriptions)
        ?.let(ZendezaWidgetData::threadBoardLabel)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(
                    listOfNotNull(item.serviceName, boardLabel).joinToString(" / "),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.weight(1f),
                )
                Text(ZendezaWidgetData.lineDateLabel(item.receivedAt), style = MaterialTheme.typography.labelMedium)
            }
            // Read items use the outline color, unread ones the error color.
            Text(if (item.read) "既読" else "未読", color = if (item.read) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.error)
            Text(item.title, style = MaterialTheme.typography.titleMedium)
            Text(item.body, style = MaterialTheme.typography.bodyMedium)
            Row {
                TextButton(onClick = onOpen) { Text("開く") }
                TextButton(onClick = onDelete) { Text("削除") }
            }
        }
    }
}
