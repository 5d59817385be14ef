/*
 * Checks LocalStore rules directly, with no UI. It covers how mute times are normalized on save,
 * when the time-window mute or a thread's own mute applies, and how notifications for the same
 * thread merge and are marked read.
 */
package net.zendeza.push.data

import net.zendeza.push.THREAD_123
import net.zendeza.push.THREAD_456
import net.zendeza.push.app
import net.zendeza.push.notification
import net.zendeza.push.subscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalTime
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val store = LocalStore(app)
    private fun hhmm(time: LocalTime) = time.format(DateTimeFormatter.ofPattern("HH:mm"))

    @Test
    fun timesAreNormalizedToHourAndMinute() {
        // 7:05 is padded to 07:05, and 25:99 is clamped to 23:59 rather than rejected.
        store.saveSettings(listOf(PushSettings("zendeza", muteStartTime = "7:05", muteEndTime = "25:99")))
        assertEquals("07:05" to "23:59", store.settings().first().let { it.muteStartTime to it.muteEndTime })
        // Empty or non-numeric times both fall back to 00:00.
        store.saveSettings(listOf(PushSettings("zendeza", muteStartTime = "", muteEndTime = "夜")))
        assertEquals("00:00" to "00:00", store.settings().first().let { it.muteStartTime to it.muteEndTime })
    }

    @Test
    fun timeWindowMutesAcrossMidnightOnly() {
        val now = LocalTime.now()
        // Start after end: the window runs through midnight and always holds now.
        store.saveSettings(listOf(PushSettings("zendeza", muteMode = "time", muteStartTime = hhmm(now.minusHours(1)), muteEndTime = hhmm(now.minusHours(2)))))
        assertTrue(store.isMutedForNotification("zendeza", THREAD_123))
        // A window starting one hour ahead and ending two hours ahead does not contain now.
        store.saveSettings(listOf(PushSettings("zendeza", muteMode = "time", muteStartTime = hhmm(now.plusHours(1)), muteEndTime = hhmm(now.plusHours(2)))))
        assertFalse(store.isMutedForNotification("zendeza", THREAD_123))
        // The thread's own all_day mute applies even outside the service window, and the trailing
        // slash on the stored URL still matches.
        store.saveThreadSubscription(subscription("$THREAD_456/", 456, muteMode = "all_day"))
        assertTrue(store.isMutedForNotification("zendeza", THREAD_456))
    }

    @Test
    fun threadsOfOneBoardKeepTheirOwnKeys() {
        // addNotification returns false for a new key and true when it merges. The fragment on
        // thread 123 merges into a, raising a's unread count to 2 and putting it first, while
        // thread 456 stays separate.
        assertFalse(store.addNotification(notification("a", THREAD_123)))
        assertFalse(store.addNotification(notification("b", THREAD_456)))
        assertTrue(store.addNotification(notification("c", "$THREAD_123#latest")))
        assertEquals(listOf("a" to 2, "b" to 1), store.notifications().map { it.notificationId to it.unreadCount })

        store.addNotification(notification("board", "https://news.alpha.example/"))
        // Opening thread 123 marks only its merged item read, not the board item on the same host.
        store.markThreadOpened("zendeza", THREAD_123)
        assertEquals(listOf("a"), store.notifications().filter { it.read }.map { it.notificationId })
        // A board URL with a query is expected to match the board item.
        store.markThreadOpened("zendeza", "https://news.alpha.example/?page=1")
        assertEquals(listOf("board", "a"), store.notifications().filter { it.read }.map { it.notificationId })
    }
}
