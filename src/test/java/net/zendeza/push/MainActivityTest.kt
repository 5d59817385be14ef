/*
 * Tests behaviour that starts at MainActivity. On start it must drop old read notifications, ask
 * for the notification permission, show four tabs and pick up pushes that arrive while it is open.
 * An open request either highlights the thread or, with the direct tap action, opens the browser.
 * A start-screen extra must also work when it arrives in a new intent.
 */
package net.zendeza.push

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.zendeza.push.data.LocalStore
import net.zendeza.push.fcm.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val store = LocalStore(app)

    @Test
    fun startShowsFourTabsCleansOldReadAsksForPermissionAndReloadsOnPush() {
        // Forty days old and already read, so the cleanup at start removes it; the unread "new"
        // stays.
        val old = Instant.now().minus(40, ChronoUnit.DAYS).toString()
        store.addNotification(notification("old", THREAD_456, read = true, receivedAt = old))
        store.addNotification(notification("new", THREAD_123))

        // single() also fails if the last request asked for more than one permission.
        launchMain().onActivity { activity ->
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission?.requestedPermissions?.single())
        }

        listOf("ホーム", "履歴", "設定", "診断").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        assertEquals(listOf("new"), store.notifications().map { it.notificationId })

        // The title must appear without a relaunch, so the running UI has to pick up pushes that
        // arrive after start.
        NotificationHelper.showGenericPush(app, mapOf("title" to "開いている間に届いた", "url" to THREAD_456))
        rule.onNodeWithText("開いている間に届いた").assertIsDisplayed()
    }

    @Test
    fun openRequestHighlightsThreadOnHome() {
        store.addNotification(notification("a", THREAD_123, title = "スレ123"))
        store.addNotification(notification("b", THREAD_456, title = "スレ456"))
        launchMain("open_url" to THREAD_123, "service_id" to "zendeza")

        rule.onNodeWithText("ホーム").assertIsSelected()
        // Exactly one row carries the highlight.
        rule.onAllNodesWithText("通知から開いたスレッド").assertCountEquals(1)
        rule.onNodeWithText("スレ123").assertIsDisplayed()
        // Highlight mode marks nothing read.
        assertTrue(store.notifications().none { it.read })
    }

    @Test
    fun directTapActionOpensBrowserAndMarksThreadOpened() {
        store.saveNotificationTapAction("direct")
        store.addNotification(notification("a", THREAD_123))
        store.addNotification(notification("b", THREAD_456))
        launchMain("open_url" to THREAD_123, "service_id" to "zendeza")
        // Lets the open-request effect run before the test reads the started activity.
        rule.waitForIdle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(THREAD_123, started.dataString)
        // Only thread 123's notification is marked read.
        assertEquals(mapOf("a" to true, "b" to false), store.notifications().associate { it.notificationId to it.read })
    }

    @Test
    fun startScreenExtraOpensSettingsAddAlsoFromNewIntent() {
        // Starting on the Notifications tab first proves that the later assertions come from the
        // new intent, not from the default page.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        rule.onNodeWithText("設定").performClick()
        rule.onNodeWithText("通知").performClick()
        rule.onNodeWithText("スレッドのURL（1行に1つ）").assertDoesNotExist()

        // This is delivered to the running activity, which must pass it on as a start destination
        // that moves both the screen and the settings pager.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_START_SCREEN, MainActivity.START_SETTINGS_ADD))
        rule.onNodeWithText("設定").assertIsSelected()
        rule.onNodeWithText("追加").assertIsSelected()
        rule.onNodeWithText("スレッドのURL（1行に1つ）").assertIsDisplayed()
    }
}
