/*
 * Drives MainActivity's notification history under Robolectric and Compose. It seeds LocalStore
 * directly, then checks both the shown nodes and the store after each click. The first test is one
 * sequence: filter, delete, open, mark all read, delete all. Each step starts from the state the
 * previous step left. The second test checks NotificationFilter.select on a plain list.
 */
package net.zendeza.push

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.zendeza.push.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val store = LocalStore(app)

    @Test
    fun historyFiltersByTypeDeletesAndOpens() {
        store.addNotification(notification("r1", THREAD_123, type = "reply", title = "返信その1"))
        store.addNotification(notification("r2", THREAD_456, type = "reply", title = "返信その2"))
        store.addNotification(notification("n1", "https://news.alpha.example/", type = "new_thread", title = "新スレ"))
        launchMain(MainActivity.EXTRA_START_SCREEN to MainActivity.START_HISTORY)

        // Three seeded items give three delete buttons; the reply filter then hides the single
        // new_thread item, leaving two.
        rule.onAllNodesWithText("削除").assertCountEquals(3)
        rule.onNodeWithText("返信").performClick()
        rule.onAllNodesWithText("削除").assertCountEquals(2)
        rule.onAllNodesWithText("新スレ").assertCountEquals(0)

        // Deleting the second visible reply removes r1, so the reply rows list r2 first; n1 stays
        // in the store because the filter only hides it from view.
        rule.onAllNodesWithText("削除")[1].performClick()
        assertEquals(listOf("n1", "r2"), store.notifications().map { it.notificationId })

        // Only r2 is left in view, so its one open button marks r2 read (second in store order)
        // and starts an ACTION_VIEW intent for its URL.
        rule.onNodeWithText("開く").performClick()
        assertEquals(listOf(false, true), store.notifications().map { it.read })
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to THREAD_456, started.action to started.dataString)

        // Marking all read also reaches n1, which the reply filter keeps out of view.
        rule.onNodeWithText("すべて既読").performClick()
        assertEquals(listOf(true, true), store.notifications().map { it.read })
        rule.onNodeWithText("すべて削除").performClick()
        assertEquals(emptyList<Any>(), store.notifications())
    }

    @Test
    fun filterAllKeepsEveryTypeOthersTheirOwn() {
        val items = listOf(notification("a", null, type = "reply"), notification("b", null, type = "favorite_thread"))
        assertEquals(items, NotificationFilter.All.select(items))
        assertEquals(listOf("b"), NotificationFilter.FavoriteThread.select(items).map { it.notificationId })
        assertEquals(emptyList<Any>(), NotificationFilter.NewThread.select(items))
    }
}
