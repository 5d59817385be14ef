/*
 * Toggles a subscription's mute mode between "all_day" and "off", keeping its mute times, then
 * reloads subscriptions and reports them.
 */
package net.zendeza.push

import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.ThreadSubscription

internal class HomeToggleMuteMode(
    private val subscription: ThreadSubscription,
    private val store: LocalStore,
    private val onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // Any mode other than "all_day", including "off" or another value, becomes "all_day"; e.g.
        // "all_day" becomes "off".
        store.saveThreadSubscriptionSettings(
            serviceId = subscription.serviceId,
            boardName = subscription.boardName,
            threadNumber = subscription.threadNumber,
            muteMode = if (subscription.muteMode == "all_day") "off" else "all_day",
            muteStartTime = subscription.muteStartTime,
            muteEndTime = subscription.muteEndTime,
        )
        onThreadSubscriptionsChanged(store.threadSubscriptions())
    }
}
