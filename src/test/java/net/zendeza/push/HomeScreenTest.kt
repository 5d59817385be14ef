/*
 * Exercises the Home inbox. The first test seeds the store with one subscription created through
 * PushApiClient and one local subscription. It then narrows rows with the search field and checks
 * the store after each action: read, mute, hide, delete, open and unsubscribe. The second test
 * calls homeNotificationThreads and homeScreenUnreadFor directly on lists, without any UI.
 */
package net.zendeza.push

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val store = LocalStore(app)

    /**
     * Replaces the whole text of the search field, so each call starts a fresh query.
     */
    private fun search(query: String) = rule.onNodeWithText("検索").performTextReplacement(query)

    @Test
    fun homeInboxGroupsSearchesAndActsOnThreads() {
        val account = linkAccount()
        val remote = runBlocking { PushApiClient().subscribeThread(account, "news", 456).getOrThrow() }
        store.saveThreadSubscription(remote)
        store.saveThreadSubscription(subscription(THREAD_123, 123))
        store.addNotification(notification("a1", THREAD_123, read = true))
        store.addNotification(notification("a2", THREAD_123))
        store.addNotification(notification("b", THREAD_456, title = "雑談の新着"))
        launchMain()

        // Each of the two threads shows its own read button.
        rule.onAllNodesWithText("既読").assertCountEquals(2)
        search("雑談")
        rule.onAllNodesWithText("既読").assertCountEquals(1)

        search("thread/123")
        rule.onNodeWithText("既読").performClick()
        // Only thread 123's notifications become read; notification b is untouched.
        assertTrue(store.notifications().all { it.read || it.notificationId == "b" })
        rule.onNodeWithText("終日ミュート").performClick()
        assertEquals("all_day", store.threadSubscriptions().first { it.threadNumber == 123 }.muteMode)
        rule.onNodeWithText("非表示").performClick()
        assertTrue(store.threadSubscriptions().first { it.threadNumber == 123 }.hidden)
        // The hidden thread drops out of the list, so the current search matches nothing.
        rule.onAllNodesWithText("既読").assertCountEquals(0)

        search("thread/456")
        rule.onNodeWithText("削除").performClick()
        // Deleting thread 456 removes only b; the remaining entries keep the order the store
        // returns.
        assertEquals(listOf("a2", "a1"), store.notifications().map { it.notificationId })

        rule.onNodeWithText("開く").performClick()
        assertEquals(THREAD_456, shadowOf(app).nextStartedActivity.dataString)
        rule.onNodeWithText("解除").performClick()
        // Unsubscribing runs asynchronously. The test waits for the local row to go, then checks
        // that the server list is empty too.
        rule.waitUntil(10_000) { store.threadSubscriptions().none { it.threadNumber == 456 } }
        assertTrue(runBlocking { PushApiClient().fetchThreadSubscriptions(account).getOrThrow() }.isEmpty())
    }

    @Test
    fun threadsGroupByUrlSkipHiddenAndCountUnread() {
        val hidden = subscription(THREAD_456, 456).copy(hidden = true)
        val sub123 = subscription(THREAD_123, 123)
        val notifications = listOf(
            notification("x1", "$THREAD_123?page=2", receivedAt = "2026-12-02T00:00:00Z").copy(unreadCount = 2),
            notification("x2", THREAD_123, read = true, receivedAt = "2026-12-01T00:00:00Z"),
            notification("y", THREAD_456),
            notification("z", null),
        )

        // The highlight URL has a trailing slash and x1 has a page query, yet both match
        // THREAD_123. Notification y belongs to a hidden subscription and is left out; z has no
        // URL and forms its own group.
        val threads = homeNotificationThreads(notifications, listOf(sub123, hidden), PendingOpenRequest("zendeza", "$THREAD_123/"))

        assertEquals(listOf(listOf("x1", "x2"), listOf("z")), threads.map { t -> t.notifications.map { it.notificationId } })
        val thread = threads.first()
        // x1 is latest because it is newer. The count of 2 comes from x1's unreadCount, and the
        // read x2 adds nothing.
        assertEquals("x1" to 2, thread.latest.notificationId to thread.unreadCount)
        assertEquals(sub123, thread.subscription)
        assertTrue(thread.highlighted)
        assertFalse(threads.last().highlighted)
        assertEquals(2, homeScreenUnreadFor(notifications, sub123))
        // A thread whose only notification is read counts 0.
        assertEquals(0, homeScreenUnreadFor(notifications.filter { it.notificationId == "x2" }, sub123))
    }
}
