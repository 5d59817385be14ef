package net.zendeza.push

import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.ThreadSubscription

internal class HomeHideThreadSubscription(
    private val store: LocalStore,
    private val subscription: ThreadSubscription,
    private val onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
) : Function0<Unit> {
    /**
     * Arguments are positional, so reordering ThreadSubscription's constructor parameters would
     * move true onto another property. Only a change in the argument types would fail to compile.
     */
    override fun invoke() {
        // Copies the subscription with only its fifteenth property set to true.
        store.saveThreadSubscription(
            subscription.copy(
                subscription.component1(),
                subscription.component2(),
                subscription.component3(),
                subscription.component4(),
                subscription.component5(),
                subscription.component6(),
                subscription.component7(),
                subscription.component8(),
                subscription.component9(),
                subscription.component10(),
                subscription.component11(),
                subscription.component12(),
                subscription.component13(),
                subscription.component14(),
                true,
            )
        )
        // Reloaded after saving, so the callback receives stored data rather than the local copy.
        onThreadSubscriptionsChanged(store.threadSubscriptions())
    }
}
