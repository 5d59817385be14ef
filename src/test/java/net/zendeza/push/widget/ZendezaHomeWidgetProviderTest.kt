/*
 * Places a ZendezaHomeWidgetProvider widget through Robolectric's AppWidgetManager shadow, then
 * reads the views it renders. The first test never requests an update, so it expects store writes
 * alone to redraw the placed widget. The second test checks ZendezaWidgetData's ordering and label
 * helpers with no widget.
 */
package net.zendeza.push.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.zendeza.push.R
import net.zendeza.push.THREAD_123
import net.zendeza.push.THREAD_456
import net.zendeza.push.app
import net.zendeza.push.data.LocalStore
import net.zendeza.push.notification
import net.zendeza.push.subscription
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class ZendezaHomeWidgetProviderTest {
    private val store = LocalStore(app)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * The widget is placed when the test instance is built, before any data exists, so it first
     * shows the empty state.
     */
    private val id = widgets.createWidget(ZendezaHomeWidgetProvider::class.java, R.layout.widget_zendeza_home)
    /**
     * Fetches the widget's current view tree on every call, so later checks see each update.
     */
    private fun view(viewId: Int): View = widgets.getViewFor(id).findViewById<View>(viewId)!!
    private fun text(parent: View, viewId: Int) = parent.findViewById<TextView>(viewId)!!.text.toString()

    @Test
    fun placedWidgetShowsEmptyStateThenStoredThreads() {
        assertEquals(View.VISIBLE, view(R.id.widget_empty_state).visibility)

        // Pinned thread 456 gets the unread notification, while the read one is on another board.
        store.saveThreadSubscription(subscription(THREAD_456, 456).copy(pinned = true))
        store.addNotification(notification("old", "https://talk.alpha.example/thread/5", title = "既読のレス", read = true))
        store.addNotification(notification("new", THREAD_456, title = "新着レス"))

        assertEquals(View.GONE, view(R.id.widget_empty_state).visibility)
        // Only the unread notification counts toward the header badge.
        assertEquals("1", text(view(R.id.widget_header), R.id.widget_unread_badge))
        val list = view(R.id.widget_list) as ViewGroup
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // The unread item comes first; only it shows the unread badge and the pin, which it takes
        // from its pinned subscription.
        assertEquals(listOf("新着レス", "既読のレス"), rows.map { text(it, R.id.widget_row_title) })
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.widget_row_badge)!!.visibility })
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.widget_row_pin)!!.visibility })
        // The initial comes from the display name ALPHA.EXAMPLE, not the service id.
        assertEquals("A", text(rows[0], R.id.widget_row_initial))

        // A row tap starts an activity carrying the thread URL as open_url, and the add button
        // starts one with start_screen settings_add.
        rows[0].performClick()
        assertEquals(THREAD_456, shadowOf(app).nextStartedActivity.getStringExtra("open_url"))
        view(R.id.widget_add_target).performClick()
        assertEquals("settings_add", shadowOf(app).nextStartedActivity.getStringExtra("start_screen"))
    }

    @Test
    fun itemsOrderUnreadThenPinnedThenNewestAndLabels() {
        // Unread count is postCount minus lastOpenedPostCount: 9 − 1 = 8 for the first. The others
        // keep the helper's post count of 5 with 5 opened, giving 0.
        val subscriptions = listOf(
            subscription(THREAD_123, 123, title = "古い未読").copy(postCount = 9, lastOpenedPostCount = 1, lastPostedAt = "2026-01-01T00:00:00Z"),
            subscription(THREAD_456, 456, title = "ピン").copy(pinned = true, lastOpenedPostCount = 5, lastPostedAt = "2026-01-02T00:00:00Z"),
            subscription("https://news.alpha.example/thread/7", 7, title = "新しい").copy(lastOpenedPostCount = 5, lastPostedAt = "2026-01-03T00:00:00Z"),
            subscription("https://news.alpha.example/thread/8", 8, title = "隠す").copy(hidden = true),
        )
        val items = ZendezaWidgetData.items(emptyList(), subscriptions)
        // Unread comes first though its post is oldest, then pinned ahead of the newer unpinned
        // thread, and the hidden one is dropped.
        assertEquals(listOf("古い未読" to 8, "ピン" to 0, "新しい" to 0), items.map { it.title to it.unreadCount })
        assertEquals("ニュース (news)", items.first().boardLabel)

        // The badge caps at 999+ and turns negative counts into 0.
        assertEquals("999+", ZendezaWidgetData.unreadBadgeLabel(1000))
        assertEquals("0", ZendezaWidgetData.unreadBadgeLabel(-3))
        // Yesterday reads as 昨日. A time today uses a 12-hour clock with 午前, so 00:05 shows as
        // 午前12:05.
        assertEquals("昨日", ZendezaWidgetData.lineDateLabel(LocalDateTime.now().minusDays(1).toString()))
        assertEquals("午前12:05", ZendezaWidgetData.lineDateLabel(LocalDateTime.now().withHour(0).withMinute(5).toString()))
        // A blank name falls back to N.
        assertEquals("N", ZendezaWidgetData.serviceInitial("  "))
    }
}
