/*
 * Turns an FCM data payload into a stored notification record and, when permission and mute rules
 * allow, a system notification. showGenericPush fills in defaults for each field and saves the
 * record and thread details through LocalStore. It then broadcasts an in-app update and only
 * afterwards checks permission, merge, mute and repeat suppression before posting. The
 * notification_id string is hashed into both the PendingIntent request code and the notification
 * id, so a push that reuses an id replaces the earlier one. ensureChannels runs first because the
 * builder posts to CHANNEL_GENERAL.
 */
package net.zendeza.push.fcm

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.time.Instant
import kotlin.math.absoluteValue
import net.zendeza.push.MainActivity
import net.zendeza.push.R
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ServiceConfigs

object NotificationHelper {
    const val CHANNEL_GENERAL = "zendeza_push_general"
    const val ACTION_PUSH_UPDATED = "net.zendeza.push.ACTION_PUSH_UPDATED"

    fun ensureChannels(context: Context) {
        // Channels exist only from API 26, and calling this on every push does not duplicate the
        // channel because creating one with an existing id does not add a second channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_GENERAL,
            "掲示板通知",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "返信・登録スレッド・新規スレッド通知"
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun showGenericPush(context: Context, data: Map<String, String>) {
        ensureChannels(context)

        // A missing or blank service_id falls back to "zendeza", which also keys mute settings and
        // the fallback id.
        val serviceId = data["service_id"].orEmpty().ifBlank { "zendeza" }
        val service = ServiceConfigs.find(serviceId)
        val type = data["type"].orEmpty().ifBlank { "notice" }
        val title = safeTitle(type, data["title"])
        val body = safeBody(type, data["body"])
        // Only https URLs are kept. Any other scheme, or a missing url, gives null, which makes a
        // tap open the launcher instead and is what the mute check receives.
        val url = data["url"]?.takeIf { it.startsWith("https://") }
        // Without a notification_id the id becomes, for example, "zendeza-" plus the current
        // milliseconds, so such pushes never replace one another.
        val id = data["notification_id"].orEmpty().ifBlank { "${serviceId}-${System.currentTimeMillis()}" }
        val item = PushNotificationItem(
            notificationId = id,
            serviceId = serviceId,
            serviceName = service.displayName,
            type = type,
            title = title,
            body = body,
            url = url,
            receivedAt = Instant.now().toString(),
            read = false
        )

        val store = LocalStore(context)
        // A true result still keeps the stored record, but the method returns before posting a
        // system notification.
        val merged = store.addNotification(item)
        // The first key that parses as an Int wins: post_count "12" beats latest_post_number,
        // while a non-numeric post_count falls through to the next key.
        val latestPostNumber = data["post_count"]?.toIntOrNull()
            ?: data["latest_post_number"]?.toIntOrNull()
            ?: data["latest_response_number"]?.toIntOrNull()
        val lastPostedAt = data["last_posted_at"] ?: data["posted_at"]
        store.touchThreadFromNotification(
            notification = item,
            postCount = latestPostNumber,
            lastPostedAt = lastPostedAt,
            title = data["thread_title"]?.takeIf { it.isNotBlank() },
            boardTitle = data["board_title"]?.takeIf { it.isNotBlank() }
        )
        // The broadcast is limited to this app's package and is sent before the permission and
        // mute checks, so in-app lists refresh even when nothing is posted.
        context.sendBroadcast(Intent(ACTION_PUSH_UPDATED).setPackage(context.packageName))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (merged || store.isMutedForNotification(serviceId, url)) return
        if (store.shouldSuppressRepeatedNotification(item, store.repeatMuteMinutesForService(serviceId))) return

        // With a URL, MainActivity gets it as data and as an extra, and CLEAR_TOP with SINGLE_TOP
        // reuses a running instance. Without one, the launcher intent is used, or an empty Intent
        // if there is none.
        val intent = if (url != null) {
            Intent(context, MainActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                setData(Uri.parse(url))
                putExtra("open_url", url)
                putExtra("service_id", serviceId)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        } ?: Intent()

        // FLAG_UPDATE_CURRENT lets a push that reuses an id refresh the extras of the existing
        // PendingIntent. FLAG_IMMUTABLE is required on API 31 and above.
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode().absoluteValue,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_GENERAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("[${service.displayName}] $title")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        NotificationManagerCompat.from(context).notify(id.hashCode().absoluteValue, notification)
    }

    /**
     * Uses the trimmed requested title when it is non-empty and swaps one fixed phrase for the
     * generic one. Otherwise it picks a default by type, so type "reply" with title "  " gets the
     * reply default and unknown types get the generic text.
     */
    private fun safeTitle(type: String, requested: String?): String =
        requested?.trim().orEmpty()
            .takeIf { it.isNotEmpty() }
            ?.let { if (it == "運営からのお知らせがあります") "通知があります" else it }
            ?: when (type) {
                "admin" -> "管理対象の投稿があります"
                "reply" -> "返信が届きました"
                "new_thread" -> "新しいスレッドが作成されました"
                "favorite_thread" -> "お気に入りスレに新着があります"
                else -> "通知があります"
            }

    /**
     * Same rule as safeTitle applied to the body, with its own replaced phrase and per-type
     * defaults.
     */
    private fun safeBody(type: String, requested: String?): String =
        requested?.trim().orEmpty()
            .takeIf { it.isNotEmpty() }
            ?.let { if (it == "新しいお知らせがあります") "新しい通知があります" else it }
            ?: when (type) {
                "admin" -> "確認が必要な投稿があります"
                "reply" -> "あなたの投稿に返信がありました"
                "new_thread" -> "登録した掲示板に新しいスレッドがあります"
                "favorite_thread" -> "お気に入り登録したスレに新着があります"
                else -> "新しい通知があります"
            }
}
