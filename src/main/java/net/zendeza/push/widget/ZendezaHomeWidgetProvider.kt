/*
 * Draws the home-screen widget from the current contents of LocalStore. The system's onUpdate, the
 * widget's refresh button and app code calling updateAll all go through render. Each render reads
 * the store again, builds one RemoteViews with a header, one row per item and click targets, and
 * applies it to every id it is given. Rows carry open_url and service_id extras, which
 * MainActivity reads as an open request.
 */
package net.zendeza.push.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import java.time.Instant
import net.zendeza.push.MainActivity
import net.zendeza.push.R
import net.zendeza.push.data.LocalStore

/**
 * The home-screen widget: unread threads, or the registered ones, with buttons into the app.
 */
class ZendezaHomeWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        render(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        fun updateAll(context: Context) {
            // A null manager ends the update without drawing anything.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, ZendezaHomeWidgetProvider::class.java))
            // With no widgets placed, the store is not read at all.
            if (ids.isNotEmpty()) render(context, manager, ids)
        }

        private fun render(context: Context, manager: AppWidgetManager, ids: IntArray) {
            val store = LocalStore(context)
            val items = ZendezaWidgetData.items(store.notifications(), store.threadSubscriptions())
            // The header badge shows the total across rows; rows with 2, 0 and 1 unread give 3.
            val unread = items.sumOf { it.unreadCount }
            val views = RemoteViews(context.packageName, R.layout.widget_zendeza_home)
            views.setTextViewText(
                R.id.widget_summary,
                if (items.isEmpty()) "表示するスレッドはありません" else "${items.size}件のスレッド",
            )
            views.setTextViewText(R.id.widget_unread_badge, ZendezaWidgetData.unreadBadgeLabel(unread))
            views.setViewVisibility(R.id.widget_unread_badge, visibleIf(unread > 0))
            // The header shows when this render ran, not when the data last changed.
            views.setTextViewText(R.id.widget_updated_at, "更新 ${ZendezaWidgetData.lineDateLabel(Instant.now().toString())}")
            // Existing rows are cleared before new ones are added, so the list holds exactly the
            // current items.
            views.removeAllViews(R.id.widget_list)
            items.forEachIndexed { index, item ->
                val row = RemoteViews(context.packageName, R.layout.widget_zendeza_home_row)
                row.setTextViewText(R.id.widget_row_initial, ZendezaWidgetData.serviceInitial(item.serviceName))
                row.setTextViewText(R.id.widget_row_board, item.boardLabel)
                row.setTextViewText(R.id.widget_row_title, item.title)
                row.setTextViewText(R.id.widget_row_time, ZendezaWidgetData.lineDateLabel(item.receivedAt))
                row.setTextViewText(R.id.widget_row_badge, ZendezaWidgetData.unreadBadgeLabel(item.unreadCount))
                row.setViewVisibility(R.id.widget_row_badge, visibleIf(item.unreadCount > 0))
                row.setViewVisibility(R.id.widget_row_muted, visibleIf(item.muted))
                row.setViewVisibility(R.id.widget_row_pin, visibleIf(item.pinned))
                // PendingIntents that differ only in extras are treated as the same one, and
                // FLAG_UPDATE_CURRENT would make every row open the last row's URL. A distinct
                // request code per row, starting at 100, keeps them apart and never collides with
                // codes 1 and 2 below.
                row.setOnClickPendingIntent(
                    R.id.widget_row_root,
                    openApp(context, 100 + index) {
                        putExtra("open_url", item.url)
                        putExtra("service_id", item.serviceId)
                    },
                )
                views.addView(R.id.widget_list, row)
            }
            views.setViewVisibility(R.id.widget_list, visibleIf(items.isNotEmpty()))
            views.setViewVisibility(R.id.widget_empty_state, visibleIf(items.isEmpty()))
            // The refresh button sends an update broadcast for these same ids back to this
            // provider, which calls onUpdate and renders again.
            val refresh = Intent(context, ZendezaHomeWidgetProvider::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            views.setOnClickPendingIntent(
                R.id.widget_refresh,
                PendingIntent.getBroadcast(context, 0, refresh, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
            )
            views.setOnClickPendingIntent(
                R.id.widget_open_app,
                openApp(context, 1) { putExtra(MainActivity.EXTRA_START_SCREEN, MainActivity.START_HOME) },
            )
            // One PendingIntent serves both the header add button and the empty-state add button.
            val add = openApp(context, 2) { putExtra(MainActivity.EXTRA_START_SCREEN, MainActivity.START_SETTINGS_ADD) }
            views.setOnClickPendingIntent(R.id.widget_add_target, add)
            views.setOnClickPendingIntent(R.id.widget_empty_add, add)
            manager.updateAppWidget(ids, views)
        }

        /**
         * GONE takes the view out of the layout instead of leaving an empty gap.
         */
        private fun visibleIf(visible: Boolean): Int = if (visible) View.VISIBLE else View.GONE

        private fun openApp(context: Context, requestCode: Int, extras: Intent.() -> Unit): PendingIntent {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity that is already running and hands it
            // the intent as a new one. FLAG_IMMUTABLE fixes the extras when the intent is created.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .apply(extras)
            return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
