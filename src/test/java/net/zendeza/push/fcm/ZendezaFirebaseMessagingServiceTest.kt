/*
 * Feeds data messages straight into ZendezaFirebaseMessagingService.onMessageReceived. It then
 * checks the stored notification list, the system notifications counted through the shadow
 * NotificationManager, the subscription's post count and the update broadcast. It also checks that
 * onNewToken saves the token and registers it for a linked account, confirmed by polling the
 * test-send endpoint until it succeeds.
 */
package net.zendeza.push.fcm

import android.Manifest
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import net.zendeza.push.THREAD_123
import net.zendeza.push.THREAD_456
import net.zendeza.push.app
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.ServiceConfigs
import net.zendeza.push.linkAccount
import net.zendeza.push.subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZendezaFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(ZendezaFirebaseMessagingService::class.java).create().get()
    private val store = LocalStore(app)
    /**
     * A getter, so each read recounts the notifications posted so far.
     */
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    /**
     * Every message uses service zendeza, type reply and post_count 9; only the URL and the title
     * change.
     */
    private fun push(url: String, title: String) = service.onMessageReceived(
        RemoteMessage.Builder("sender@fcm.googleapis.com")
            .setData(mapOf("service_id" to "zendeza", "type" to "reply", "title" to title, "url" to url, "post_count" to "9"))
            .build()
    )

    @Test
    fun dataMessageIsStoredMergedAndPostedUnlessMuted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        store.saveThreadSubscription(subscription(THREAD_123, 123))
        store.saveThreadSubscription(subscription(THREAD_456, 456, muteMode = "all_day"))

        push(THREAD_123, "一件目")
        assertEquals(1, posted)
        assertEquals(listOf("一件目"), store.notifications().map { it.title })
        // The message's post_count of 9 is written into the subscription for thread 123.
        assertEquals(9, store.threadSubscriptions().first { it.threadNumber == 123 }.postCount)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == NotificationHelper.ACTION_PUSH_UPDATED })

        // The trailing slash still names thread 123. The stored item takes the newer title with
        // unread count 2, and the number of posted notifications stays at 1.
        push("$THREAD_123/", "二件目")
        assertEquals(listOf("二件目" to 2), store.notifications().map { it.title to it.unreadCount })
        assertEquals(1, posted)

        // The all_day subscription on 456 mutes it: the message is stored as a second item but
        // nothing new is posted.
        push(THREAD_456, "ミュート中")
        assertEquals(2, store.notifications().size)
        assertEquals(1, posted)
    }

    @Test
    fun noSystemNotificationWithoutPermission() {
        // Without POST_NOTIFICATIONS the message is still stored, only not shown.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push(THREAD_123, "許可なし")
        assertEquals(1, store.notifications().size)
        assertEquals(0, posted)
    }

    @Test
    fun newTokenIsSavedAndRegisteredForLinkedAccounts() = runBlocking {
        val account = linkAccount()
        val client = PushApiClient()
        val config = ServiceConfigs.forAccount(account)
        // Linking sent no FCM token, and the stub skips devices with a blank token, so this send
        // is expected to fail.
        assertEquals("通知先端末が登録されていません", client.sendTest(config, account.deviceAuthToken!!).exceptionOrNull()?.message)

        // Registration is not awaited here, so the loop below retries for up to 10 seconds until
        // the send succeeds.
        service.onNewToken("token-j3")

        assertEquals("token-j3", store.fcmToken())
        val deadline = System.currentTimeMillis() + 10_000
        while (client.sendTest(config, account.deviceAuthToken!!).isFailure) {
            assertTrue("token not registered with the stub", System.currentTimeMillis() < deadline)
            Thread.sleep(100)
        }
    }
}
