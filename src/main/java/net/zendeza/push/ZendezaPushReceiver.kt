/*
 * Builds a broadcast receiver that reloads notifications and thread subscriptions from the local
 * store into the given Compose states. It ignores the intent's contents, so every delivered
 * broadcast reloads both lists in full, and composables that read these states see the new values.
 */
package net.zendeza.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription

fun zendezaPushReceiver(
    store: LocalStore,
    notifications: MutableState<List<PushNotificationItem>>,
    threadSubscriptions: MutableState<List<ThreadSubscription>>
): BroadcastReceiver {
    return object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            notifications.value = store.notifications()
            threadSubscriptions.value = store.threadSubscriptions()
        }
    }
}
