/*
 * Unsubscribes a thread through the API client, drops the matching entry from the local store,
 * then publishes the store's remaining subscriptions.
 */
package net.zendeza.push

import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.ThreadSubscription

internal suspend fun unsubscribeThreadAndRefresh(
    client: PushApiClient,
    account: LinkedServiceAccount,
    subscription: ThreadSubscription,
    store: LocalStore,
    onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
) {
    client.unsubscribeThread(account, subscription.boardName, subscription.threadNumber)
    // The local entry is keyed by service id, board name and thread number together.
    store.removeThreadSubscription(subscription.serviceId, subscription.boardName, subscription.threadNumber)
    // Re-reading the store after removal keeps the published list matching what is persisted.
    onThreadSubscriptionsChanged(store.threadSubscriptions())
}
