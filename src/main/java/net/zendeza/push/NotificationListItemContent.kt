/*
 * Builds the lazy-list item lambda that draws the notification at a given index as a
 * NotificationRow with open and delete actions bound to that item.
 */
package net.zendeza.push

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription

/**
 * The index must be valid for items; remember keyed on the callback and the item rebuilds each
 * action only when one of them changes, so rows keep stable callbacks across recompositions.
 */
internal fun notificationListItemContent(
    items: List<PushNotificationItem>,
    threadSubscriptions: List<ThreadSubscription>,
    onOpen: (PushNotificationItem) -> Unit,
    onDelete: (PushNotificationItem) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val openItem = remember(onOpen, item) { openNotificationAction(onOpen, item) }
    val deleteItem = remember(onDelete, item) { deleteNotificationAction(onDelete, item) }
    NotificationRow(
        item = item,
        threadSubscriptions = threadSubscriptions,
        onOpen = openItem,
        onDelete = deleteItem,
    )
}
