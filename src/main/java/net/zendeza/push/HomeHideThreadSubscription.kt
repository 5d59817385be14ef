/*
 * Hides a thread subscription when invoked, then reloads all subscriptions from the store and
 * passes them to the change callback.
 */
package net.zendeza.push

import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.ThreadSubscription

internal class HomeHideThreadSubscription(
    private val store: LocalStore,
    private val subscription: ThreadSubscription,
    private val onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Saves the subscription with only hidden set to true.
        store.saveThreadSubscription(subscription.copy(hidden = true))
        // Reloading after the save hands the callback the stored state.
        onThreadSubscriptionsChanged(store.threadSubscriptions())
    }
}
