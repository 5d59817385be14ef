/*
 * Opens a subscription's thread URL, passing its service ID first and URL second.
 */
package net.zendeza.push

import net.zendeza.push.data.ThreadSubscription

internal class HomeOpenSubscriptionUrl(
    private val onOpenThreadUrl: (String, String) -> Unit,
) : Function1<ThreadSubscription, Unit> {
    override fun invoke(subscription: ThreadSubscription) {
        onOpenThreadUrl(subscription.serviceId, subscription.url)
    }
}
