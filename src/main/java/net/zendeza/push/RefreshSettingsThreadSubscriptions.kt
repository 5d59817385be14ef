/*
 * Forwards its arguments unchanged to refreshThreadSubscriptions, giving the settings side its own
 * suspending entry point for reloading thread subscriptions.
 */
package net.zendeza.push

import androidx.compose.runtime.MutableState
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.ThreadSubscription

internal suspend fun refreshSettingsThreadSubscriptions(
    accounts: List<LinkedServiceAccount>,
    onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
    store: LocalStore,
    threadMessage: MutableState<String?>,
    client: PushApiClient,
) {
    // Every parameter passes through by name, so signature changes there must be mirrored here.
    refreshThreadSubscriptions(
        accounts = accounts,
        onThreadSubscriptionsChanged = onThreadSubscriptionsChanged,
        store = store,
        threadMessage = threadMessage,
        client = client,
    )
}
