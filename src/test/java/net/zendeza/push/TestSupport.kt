/*
 * Shared helpers for the Robolectric tests: the application context, two thread URLs on the same
 * board, and builders for notifications and subscriptions with fixed zendeza service fields. It
 * also links a device through PushApiClient and launches MainActivity with string extras.
 */
package net.zendeza.push

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ServiceConfigs
import net.zendeza.push.data.ThreadSubscription
import java.time.Instant

/**
 * Read through a getter on every use rather than cached, so it follows the application of
 * whichever test is running.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

const val THREAD_123 = "https://news.alpha.example/thread/123"
const val THREAD_456 = "https://news.alpha.example/thread/456"

/**
 * The body text is built from the id, and receivedAt defaults to the moment of the call.
 */
fun notification(
    id: String,
    url: String?,
    type: String = "reply",
    title: String = "返信が届きました",
    read: Boolean = false,
    receivedAt: String = Instant.now().toString(),
) = PushNotificationItem(id, "zendeza", "ALPHA.EXAMPLE", type, title, "本文 $id", url, receivedAt, read)

fun subscription(url: String, number: Int, title: String = "スレッド$number", muteMode: String = "off") =
    ThreadSubscription("zendeza", "ALPHA.EXAMPLE", "news", "ニュース", number, title, url, 5, null, null, null, muteMode = muteMode)

/** Registers this device with the stub, as 設定 > サーバー does without a code, and saves the account. */
fun linkAccount(serviceId: String = "zendeza"): LinkedServiceAccount = runBlocking {
    val store = LocalStore(app)
    // A missing FCM token is sent as an empty string; getOrThrow fails the test on any API error,
    // before anything is saved.
    PushApiClient().registerPublicDevice(ServiceConfigs.find(serviceId), store.fcmToken().orEmpty(), store.deviceId(), "test")
        .getOrThrow().also(store::saveLinkedAccount)
}

/**
 * Each pair becomes a string extra on the explicit MainActivity intent.
 */
fun launchMain(vararg extras: Pair<String, String>): ActivityScenario<MainActivity> =
    ActivityScenario.launch(Intent(app, MainActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
