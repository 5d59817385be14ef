/*
 * Receives FCM callbacks. Each incoming message's data map goes straight to
 * NotificationHelper.showGenericPush, and a rotated token is saved locally and then re-sent to the
 * server for each linked account.
 */
package net.zendeza.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.zendeza.push.BuildConfig
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.ServiceConfigs

class ZendezaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val store = LocalStore(this)
        store.saveFcmToken(token)

        // Re-register the new token for every linked account that has a device auth token.
        val api = PushApiClient()
        val deviceId = store.deviceId()
        store.linkedAccounts().forEach { account ->
            val authToken = account.deviceAuthToken ?: return@forEach
            // Each registration runs on the IO dispatcher in its own coroutine, and onNewToken
            // returns without waiting for any of them.
            CoroutineScope(Dispatchers.IO).launch {
                val config = ServiceConfigs.find(account.serviceId)
                api.registerToken(config, authToken, token, deviceId, BuildConfig.VERSION_NAME)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        NotificationHelper.showGenericPush(this, message.data)
    }
}
