package net.zendeza.push.widget

import android.net.Uri
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.ThreadSubscription
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object ZendezaWidgetData {
    // Titles too generic to show; a more specific title is looked up instead.
    private val genericNotificationTitles = setOf(
        "通知があります",
        "お気に入りスレに新着があります",
        "新しいスレッドが作成されました",
        "返信が届きました",
        "管理対象の投稿があります",
    )

    fun items(
        notifications: List<PushNotificationItem>,
        subscriptions: List<ThreadSubscription>,
    ): List<WidgetThreadItem> {
        // One entry per thread: notifications are grouped by normalized URL and the latest one is shown.
        val notificationItems = notifications
            .filter { it.url != null }
            .filterNot { notification ->
                findNotificationSubscription(notification, subscriptions)?.hidden == true
            }
            .groupBy { notification -> notificationInboxKey(notification) }
            .mapNotNull { (_, group) ->
                val latest = group.maxByOrNull { notification -> notification.receivedAt } ?: return@mapNotNull null
                val subscription = group.firstNotNullOfOrNull { notification -> findNotificationSubscription(notification, subscriptions) }
                WidgetThreadItem(
                    serviceId = latest.serviceId,
                    serviceName = latest.serviceName,
                    boardLabel = notificationBoardLabel(latest, subscription),
                    title = notificationDisplayTitle(latest, subscription),
                    url = latest.url ?: return@mapNotNull null,
                    receivedAt = latest.receivedAt,
                    unreadCount = group.filterNot { it.read }.sumOf { it.unreadCount.coerceAtLeast(1) },
                    muted = subscription?.muteMode?.let { it != "off" } == true,
                    pinned = subscription?.pinned == true,
                )
            }

        // Without notifications, the visible subscriptions are listed instead.
        val source = notificationItems.ifEmpty {
            subscriptions
                .filterNot { it.hidden }
                .map { subscription ->
                    val title = subscriptionTitle(subscription)
                    WidgetThreadItem(
                        serviceId = subscription.serviceId,
                        serviceName = subscription.displayName,
                        boardLabel = threadBoardLabel(subscription),
                        title = title,
                        url = subscription.url,
                        receivedAt = subscription.lastPostedAt ?: subscription.updatedAt ?: subscription.createdAt.orEmpty(),
                        unreadCount = (subscription.postCount - subscription.lastOpenedPostCount).coerceAtLeast(0),
                        muted = subscription.muteMode != "off",
                        pinned = subscription.pinned,
                    )
                }
        }
        return source.sortedWith(
            compareByDescending<WidgetThreadItem> { it.unreadCount > 0 }
                .thenByDescending { it.pinned }
                .thenByDescending { it.receivedAt },
        )
    }

    internal fun subscriptionTitle(subscription: ThreadSubscription): String =
        subscription.title.ifBlank {
            when {
                subscription.threadNumber < 0 -> "掲示板全体通知"
                subscription.threadNumber == 0 -> "新規スレッド通知"
                else -> "スレッド #${subscription.threadNumber}"
            }
        }

    fun lineDateLabel(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        val parsed = parseLocalDateTime(raw) ?: return raw.take(10)
        val today = LocalDate.now()
        val date = parsed.toLocalDate()
        return when (date) {
            today -> japaneseShortTime(parsed)
            today.minusDays(1) -> "昨日"
            else -> parsed.format(DateTimeFormatter.ofPattern("M/d"))
        }
    }

    fun unreadBadgeLabel(count: Int): String {
        if (count > 999) return "999+"
        return count.coerceAtLeast(0).toString()
    }

    fun serviceInitial(name: String): String = name.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "N"

    internal fun notificationInboxKey(notification: PushNotificationItem): String {
        val normalizedUrl = notification.url?.let(::normalizeThreadUrl)
        return if (normalizedUrl.isNullOrBlank()) notification.notificationId else "${notification.serviceId}|$normalizedUrl"
    }

    // Matches by thread URL first, then falls back to the board name taken from the host.
    internal fun findNotificationSubscription(
        notification: PushNotificationItem,
        subscriptions: List<ThreadSubscription>,
    ): ThreadSubscription? {
        val notificationUrl = notification.url?.let(::normalizeThreadUrl)
        notificationUrl?.let { normalized ->
            subscriptions.firstOrNull { subscription ->
                subscription.serviceId == notification.serviceId && normalizeThreadUrl(subscription.url) == normalized
            }?.let { return it }
        }
        val boardName = notification.url?.let(::boardNameFromUrl) ?: return null
        return subscriptions.firstOrNull { subscription ->
            subscription.serviceId == notification.serviceId && subscription.boardName.equals(boardName, ignoreCase = true)
        }
    }

    private fun notificationDisplayTitle(
        notification: PushNotificationItem,
        subscription: ThreadSubscription?,
    ): String {
        val notificationTitle = notification.title.trim()
        if (notificationTitle.isNotBlank() && notificationTitle !in genericNotificationTitles) {
            return notificationTitle
        }
        val subscriptionTitle = subscription?.title?.trim().orEmpty()
        if (subscriptionTitle.isNotBlank()) return subscriptionTitle
        if (notificationTitle.isNotBlank()) return notificationTitle
        return notification.body.takeIf { it.isNotBlank() } ?: "通知"
    }

    private fun notificationBoardLabel(notification: PushNotificationItem, subscription: ThreadSubscription?): String =
        subscription?.let(::threadBoardLabel)
            ?: notification.url?.let(::boardNameFromUrl).orEmpty().ifBlank { notification.serviceName }

    internal fun threadBoardLabel(subscription: ThreadSubscription): String {
        val title = subscription.boardTitle.trim()
        val name = subscription.boardName.trim()
        return when {
            title.isNotBlank() && name.isNotBlank() -> "$title ($name)"
            title.isNotBlank() -> title
            name.isNotBlank() -> name
            else -> subscription.displayName
        }
    }

    internal fun normalizeThreadUrl(url: String): String =
        url.substringBefore('#').substringBefore('?').trimEnd('/')

    // The first host label is used as the board name.
    private fun boardNameFromUrl(url: String): String? =
        runCatching {
            Uri.parse(url).host?.substringBefore('.')
        }.getOrNull()?.takeIf { it.isNotBlank() && it != "www" }

    private fun japaneseShortTime(value: LocalDateTime): String {
        val meridiem = if (value.hour < 12) "午前" else "午後"
        val hour = value.hour % 12
        val displayHour = if (hour == 0) 12 else hour
        return "$meridiem$displayHour:" + "%02d".format(value.minute)
    }

    private fun parseLocalDateTime(raw: String): LocalDateTime? =
        runCatching {
            OffsetDateTime.parse(raw)
                .atZoneSameInstant(ZoneId.systemDefault())
                .toLocalDateTime()
        }.getOrNull() ?: runCatching {
            LocalDateTime.parse(raw)
        }.getOrNull()
}
