/*
 * Keeps the push client's local state in one private SharedPreferences file: a generated device
 * id, the FCM token, the notification tap action, linked service accounts, per-service push
 * settings, a notification inbox capped at 100 entries, subscribed threads, and the last time each
 * thread produced a notification. Each collection is stored as a JSON array string, and every
 * change reads the whole list, transforms it and writes it back with apply(). Notifications and
 * subscriptions are joined by a key built from the service id and the URL, so reading a
 * notification or opening a thread updates both lists. Writes to accounts, notifications and
 * subscriptions also refresh the home-screen widgets, and mute checks combine service-level and
 * thread-level windows against the device's local time.
 */
package net.zendeza.push.data

import android.content.Context
import net.zendeza.push.widget.ZendezaHomeWidgetProvider
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.time.Instant
import java.time.LocalTime
import java.util.UUID

/**
 * Only the application context is kept, and it is used just for widget refreshes, so a store built
 * from an Activity does not hold on to that Activity.
 */
class LocalStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("zendeza_push", Context.MODE_PRIVATE)

    /**
     * Creates the id on first use as "android-" plus a random UUID and persists it, and a blank
     * stored value is treated as missing. apply() updates the in-memory preferences at once, so
     * later calls in the same process return the same id even before the disk write finishes.
     */
    fun deviceId(): String {
        val existing = prefs.getString("device_id", null)
        if (!existing.isNullOrBlank()) return existing

        val generated = "android-${UUID.randomUUID()}"
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    /**
     * Returns null until saveFcmToken has stored a token.
     */
    fun fcmToken(): String? = prefs.getString("fcm_token", null)

    fun saveFcmToken(token: String) {
        prefs.edit().putString("fcm_token", token).apply()
    }

    /**
     * Only "home" and "direct" are recognised, and any other stored value, or none, reads as
     * "home".
     */
    fun notificationTapAction(): String {
        return when (prefs.getString("notification_tap_action", "home")) {
            "home", "direct" -> prefs.getString("notification_tap_action", "home") ?: "home"
            else -> "home"
        }
    }

    /**
     * Every value except "direct" is stored as "home", so the getter and setter agree on the same
     * two values.
     */
    fun saveNotificationTapAction(action: String) {
        prefs.edit().putString(
            "notification_tap_action",
            when (action) {
                "direct" -> action
                else -> "home"
            }
        ).apply()
    }

    /**
     * Each stored entry is laid over the built-in config that ServiceConfigs.find returns for its
     * service id, so a missing display name, base URL or API base URL takes the config's value.
     * Array elements that are not JSON objects are skipped.
     */
    fun linkedAccounts(): List<LinkedServiceAccount> {
        val array = JSONArray(prefs.getString("linked_accounts", "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val serviceId = json.optString("service_id")
                val built = ServiceConfigs.find(serviceId)
                // A blank stored API base URL counts as missing and falls back to the config's
                // value as well.
                val apiBaseUrl = json.optString("api_base_url", built.apiBaseUrl).ifBlank { built.apiBaseUrl }
                // When the stored API base URL is recognised as the legacy variant for this
                // service, the user id and device auth token are read as null, so such an account
                // loads without credentials. The URL itself is passed through normalizeApiBaseUrl.
                val isLegacyTwoChlApi = ServiceConfigs.isLegacyTwoChlApiBaseUrl(serviceId, apiBaseUrl)
                add(
                    LinkedServiceAccount(
                        serviceId = serviceId,
                        displayName = json.optString("display_name", built.displayName),
                        baseUrl = json.optString("base_url", built.baseUrl),
                        apiBaseUrl = ServiceConfigs.normalizeApiBaseUrl(serviceId, apiBaseUrl),
                        userId = json.optString("user_id").takeIf { !isLegacyTwoChlApi && it.isNotBlank() },
                        deviceAuthToken = json.optString("device_auth_token").takeIf { !isLegacyTwoChlApi && it.isNotBlank() },
                        linkedAt = json.optString("linked_at").takeIf { it.isNotBlank() },
                        enabled = json.optBoolean("enabled", true),
                        lastSyncedAt = json.optString("last_synced_at").takeIf { it.isNotBlank() }
                    )
                )
            }
        }
    }

    /**
     * Acts as an upsert keyed by service id: any entry for the same service is removed and the new
     * one is appended at the end, so each service has at most one account and the most recently
     * saved one comes last.
     */
    fun saveLinkedAccount(account: LinkedServiceAccount) {
        val current = linkedAccounts().filterNot { it.serviceId == account.serviceId }
        val next = current + account
        val array = JSONArray()
        next.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("service_id", item.serviceId)
                    put("display_name", item.displayName)
                    put("base_url", item.baseUrl)
                    put("api_base_url", item.apiBaseUrl)
                    // In org.json, put with a null value removes the key, so null ids, tokens and
                    // timestamps are stored as absent and read back as null through the blank
                    // checks in linkedAccounts.
                    put("user_id", item.userId)
                    put("device_auth_token", item.deviceAuthToken)
                    put("linked_at", item.linkedAt)
                    put("enabled", item.enabled)
                    put("last_synced_at", item.lastSyncedAt)
                }
            )
        }
        prefs.edit().putString("linked_accounts", array.toString()).apply()
        refreshWidgets()
    }

    /**
     * Rewrites the list without that service. The write and the widget refresh still happen when
     * the service was not linked.
     */
    fun removeLinkedAccount(serviceId: String) {
        val next = linkedAccounts().filterNot { it.serviceId == serviceId }
        val array = JSONArray()
        next.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("service_id", item.serviceId)
                    put("display_name", item.displayName)
                    put("base_url", item.baseUrl)
                    put("api_base_url", item.apiBaseUrl)
                    put("user_id", item.userId)
                    put("device_auth_token", item.deviceAuthToken)
                    put("linked_at", item.linkedAt)
                    put("enabled", item.enabled)
                    put("last_synced_at", item.lastSyncedAt)
                }
            )
        }
        prefs.edit().putString("linked_accounts", array.toString()).apply()
        refreshWidgets()
    }

    /**
     * Stored entries come first, in stored order, followed by a default PushSettings for each
     * selectable service that has no stored entry. Stored entries for services that are not
     * selectable are kept. Repeat-mute minutes are clamped to 0..1440, which is one day.
     */
    fun settings(): List<PushSettings> {
        val array = JSONArray(prefs.getString("push_settings", "[]") ?: "[]")
        val saved = buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                add(
                    PushSettings(
                        serviceId = json.optString("service_id"),
                        replyEnabled = json.optBoolean("reply_enabled", true),
                        ownThreadEnabled = json.optBoolean("own_thread_enabled", true),
                        favoriteThreadEnabled = json.optBoolean("favorite_thread_enabled", true),
                        adminEnabled = json.optBoolean("admin_enabled", false),
                        systemEnabled = json.optBoolean("system_enabled", true),
                        muteNightEnabled = json.optBoolean("mute_night_enabled", false),
                        muteMode = json.optString("mute_mode").ifBlank {
                            // Entries written before mute_mode existed carry only the boolean
                            // flag, so true becomes "time" and false becomes "off".
                            if (json.optBoolean("mute_night_enabled", false)) "time" else "off"
                        },
                        muteStartTime = normalizeTime(json.optString("mute_start_time", "22:00")),
                        muteEndTime = normalizeTime(json.optString("mute_end_time", "07:00")),
                        repeatMuteMinutes = json.optInt("repeat_mute_minutes", 10).coerceIn(0, 1440)
                    )
                )
            }
        }
        // Services without stored settings fall back to the defaults.
        val missing = ServiceConfigs.selectableServices.filter { service ->
            saved.none { it.serviceId == service.serviceId }
        }.map { service ->
            PushSettings(serviceId = service.serviceId)
        }
        return saved + missing
    }

    /**
     * Replaces the whole stored list with the given one. mute_night_enabled is still written and
     * is derived from the mode, so any mode other than "off", including "all_day", stores true.
     */
    fun saveSettings(settings: List<PushSettings>) {
        val array = JSONArray()
        settings.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("service_id", item.serviceId)
                    put("reply_enabled", item.replyEnabled)
                    put("own_thread_enabled", item.ownThreadEnabled)
                    put("favorite_thread_enabled", item.favoriteThreadEnabled)
                    put("admin_enabled", item.adminEnabled)
                    put("system_enabled", item.systemEnabled)
                    put("mute_night_enabled", item.muteMode != "off")
                    put("mute_mode", item.muteMode)
                    put("mute_start_time", normalizeTime(item.muteStartTime))
                    put("mute_end_time", normalizeTime(item.muteEndTime))
                    put("repeat_mute_minutes", item.repeatMuteMinutes.coerceIn(0, 1440))
                }
            )
        }
        prefs.edit().putString("push_settings", array.toString()).apply()
    }

    /**
     * Fills gaps on read. A missing service id becomes "zendeza", a missing id becomes the array
     * index as a string, type "system" reads as "notice", and unread_count is at least 1. A
     * missing received_at takes the current time, so it changes on every read until the list is
     * saved again.
     */
    fun notifications(): List<PushNotificationItem> {
        val array = JSONArray(prefs.getString("notifications", "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val serviceId = json.optString("service_id", "zendeza")
                add(
                    PushNotificationItem(
                        notificationId = json.optString("notification_id", index.toString()),
                        serviceId = serviceId,
                        serviceName = json.optString("service_name", ServiceConfigs.find(serviceId).displayName),
                        type = json.optString("type", "notice").let { if (it == "system") "notice" else it },
                        title = json.optString("title", "通知があります").let {
                            // A stored title that equals the one text checked here is replaced by
                            // the same text used when the title is missing, and the body is
                            // handled the same way below.
                            if (it == "運営からのお知らせがあります") "通知があります" else it
                        },
                        body = json.optString("body", "新しい通知があります").let {
                            if (it == "新しいお知らせがあります") "新しい通知があります" else it
                        },
                        url = json.optString("url").takeIf { it.isNotBlank() },
                        receivedAt = json.optString("received_at", Instant.now().toString()),
                        read = json.optBoolean("read", false),
                        unreadCount = json.optInt("unread_count", 1).coerceAtLeast(1)
                    )
                )
            }
        }
    }

    /**
     * Notifications whose URL yields no thread key are always added as new entries. Otherwise the
     * first unread entry with the same key absorbs the new one: the new content keeps the old id,
     * stays unread and raises the count, and it moves to the front. For example, an unread entry
     * with count 2 becomes a single entry with count 3 at index 0, and the incoming notification's
     * own id is dropped.
     */
    fun addNotification(notification: PushNotificationItem): Boolean {
        val current = notifications()
        val threadKey = notificationThreadKey(notification)
        // An unread notification for the same thread is merged instead of adding a new entry.
        val merged = threadKey?.let { key ->
            current.firstOrNull { !it.read && notificationThreadKey(it) == key }
        }
        val next = if (merged == null) {
            listOf(notification) + current
        } else {
            val updated = notification.copy(
                notificationId = merged.notificationId,
                read = false,
                unreadCount = merged.unreadCount.coerceAtLeast(1) + 1
            )
            listOf(updated) + current.filterNot { it.notificationId == merged.notificationId }
        }
        saveNotifications(next)
        // True means the notification was merged into an existing unread entry rather than added.
        return merged != null
    }

    fun removeNotification(notificationId: String) {
        saveNotifications(notifications().filterNot { it.notificationId == notificationId })
    }

    /**
     * An empty set returns early, with no write and no widget refresh.
     */
    fun removeNotifications(notificationIds: Set<String>) {
        if (notificationIds.isEmpty()) return
        saveNotifications(notifications().filterNot { it.notificationId in notificationIds })
    }

    /**
     * Writes an empty array, which also refreshes the widgets.
     */
    fun clearNotifications() {
        saveNotifications(emptyList())
    }

    /**
     * The age limit is clamped to at least one day, and the cutoff is now minus days × 86,400
     * seconds, so the default of 30 gives 2,592,000 seconds. Unread entries are always kept, read
     * entries received at or before the cutoff are dropped, and the list is rewritten even when
     * nothing is removed.
     */
    fun cleanupOldReadNotifications(days: Long = 30) {
        val keepDays = days.coerceAtLeast(1)
        val cutoff = Instant.now().minusSeconds(keepDays * 24 * 60 * 60)
        val next = notifications().filter { item ->
            if (!item.read) return@filter true
            // A read entry whose timestamp cannot be parsed is kept rather than dropped.
            val receivedAt = runCatching { Instant.parse(item.receivedAt) }.getOrNull() ?: return@filter true
            receivedAt.isAfter(cutoff)
        }
        saveNotifications(next)
    }

    /**
     * Thread keys are collected from the targeted notifications before they change, and
     * subscriptions with a matching key then move their read position up to the current post
     * count. Only the listed notifications are marked read, not other notifications from the same
     * thread.
     */
    fun markNotificationsRead(notificationIds: Set<String>) {
        if (notificationIds.isEmpty()) return
        val targetKeys = notifications().filter { it.notificationId in notificationIds }.mapNotNull { notificationThreadKey(it) }.toSet()
        val now = Instant.now().toString()
        saveNotifications(notifications().map { item ->
            if (item.notificationId in notificationIds) item.copy(read = true) else item
        })
        saveThreadSubscriptions(threadSubscriptions().map { item ->
            if (notificationThreadKey(item.serviceId, item.url) in targetKeys) {
                item.copy(
                    lastOpenedPostCount = maxOf(item.postCount, item.lastOpenedPostCount),
                    lastOpenedAt = now
                )
            } else {
                item
            }
        })
    }

    /**
     * Marks every notification read and every subscription opened at its current post count,
     * without any key matching.
     */
    fun markAllRead() {
        val now = Instant.now().toString()
        saveNotifications(notifications().map { it.copy(read = true) })
        saveThreadSubscriptions(threadSubscriptions().map { item ->
            item.copy(
                lastOpenedPostCount = maxOf(item.postCount, item.lastOpenedPostCount),
                lastOpenedAt = now
            )
        })
    }

    /**
     * A URL that yields no key, meaning it has neither a numeric path segment nor a usable host
     * label, changes nothing. Otherwise unread notifications and subscriptions in the same thread
     * are marked read or opened, and both lists are written even when nothing matched.
     */
    fun markThreadOpened(serviceId: String, url: String?) {
        val targetKey = notificationThreadKey(serviceId, url) ?: return
        val now = Instant.now().toString()
        saveNotifications(notifications().map { item ->
            if (!item.read && notificationThreadKey(item) == targetKey) item.copy(read = true) else item
        })
        saveThreadSubscriptions(threadSubscriptions().map { item ->
            if (item.serviceId == serviceId && notificationThreadKey(item.serviceId, item.url) == targetKey) {
                val openedCount = maxOf(item.postCount, item.lastOpenedPostCount)
                item.copy(
                    lastOpenedPostCount = openedCount,
                    lastOpenedAt = now
                )
            } else {
                item
            }
        })
    }

    /**
     * Updates only subscriptions that already match the notification's key and never creates one.
     * A null or blank title or board title keeps the existing value, and the post count never
     * decreases: with a stored 50, an incoming 48 keeps 50 and 52 gives 52. lastPostedAt falls
     * back to the notification's received time, which also becomes updatedAt.
     */
    fun touchThreadFromNotification(
        notification: PushNotificationItem,
        postCount: Int?,
        lastPostedAt: String?,
        title: String?,
        boardTitle: String?
    ) {
        val targetKey = notificationThreadKey(notification) ?: return
        val now = notification.receivedAt
        saveThreadSubscriptions(threadSubscriptions().map { item ->
            if (notificationThreadKey(item.serviceId, item.url) != targetKey) {
                item
            } else {
                item.copy(
                    title = title?.takeIf { it.isNotBlank() } ?: item.title,
                    boardTitle = boardTitle?.takeIf { it.isNotBlank() } ?: item.boardTitle,
                    postCount = maxOf(item.postCount, postCount ?: item.postCount),
                    lastPostedAt = lastPostedAt?.takeIf { it.isNotBlank() } ?: notification.receivedAt,
                    updatedAt = now
                )
            }
        })
    }

    /**
     * Only the first 100 entries are written. addNotification puts new entries at the front, so
     * with 100 stored, adding one drops the oldest at the end. Every save refreshes the widgets.
     */
    private fun saveNotifications(notifications: List<PushNotificationItem>) {
        val array = JSONArray()
        notifications.take(100).forEach { item ->
            array.put(
                JSONObject().apply {
                    put("notification_id", item.notificationId)
                    put("service_id", item.serviceId)
                    put("service_name", item.serviceName)
                    put("type", item.type)
                    put("title", item.title)
                    put("body", item.body)
                    put("url", item.url)
                    put("received_at", item.receivedAt)
                    put("read", item.read)
                    put("unread_count", item.unreadCount.coerceAtLeast(1))
                }
            )
        }
        prefs.edit().putString("notifications", array.toString()).apply()
        refreshWidgets()
    }

    /**
     * Missing fields take defaults: the display name comes from the service config, read position
     * is at least 0, a blank mute mode becomes "off" and a blank page status becomes "unknown".
     * After loading, entries with a blank board name or a thread number below -1 are filtered out,
     * so the next save removes them from storage. A missing thread_number reads as 0 and passes
     * the filter.
     */
    fun threadSubscriptions(): List<ThreadSubscription> {
        val array = JSONArray(prefs.getString("thread_subscriptions", "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val serviceId = json.optString("service_id")
                val service = ServiceConfigs.find(serviceId)
                add(
                    ThreadSubscription(
                        serviceId = serviceId,
                        displayName = json.optString("display_name", service.displayName),
                        boardName = json.optString("board_name"),
                        boardTitle = json.optString("board_title"),
                        threadNumber = json.optInt("thread_number"),
                        title = json.optString("title"),
                        url = json.optString("url"),
                        postCount = json.optInt("post_count"),
                        lastPostedAt = json.optString("last_posted_at").takeIf { it.isNotBlank() },
                        createdAt = json.optString("created_at").takeIf { it.isNotBlank() },
                        updatedAt = json.optString("updated_at").takeIf { it.isNotBlank() },
                        lastOpenedPostCount = json.optInt("last_opened_post_count", 0).coerceAtLeast(0),
                        lastOpenedAt = json.optString("last_opened_at").takeIf { it.isNotBlank() },
                        pinned = json.optBoolean("pinned", false),
                        hidden = json.optBoolean("hidden", false),
                        muteMode = json.optString("mute_mode", "off").ifBlank { "off" },
                        muteStartTime = normalizeTime(json.optString("mute_start_time", "22:00")),
                        muteEndTime = normalizeTime(json.optString("mute_end_time", "07:00")),
                        pageStatus = json.optString("page_status", "unknown").ifBlank { "unknown" },
                        pageCheckedAt = json.optString("page_checked_at").takeIf { it.isNotBlank() }
                    )
                )
            }
        }.filter { it.boardName.isNotBlank() && it.threadNumber >= -1 }
    }

    /**
     * Identity is service id, board name compared case-sensitively, and thread number, and the
     * saved entry replaces any match and moves to the front. A new subscription whose read
     * position is 0 starts at its post count, so posts that exist at subscribe time are not
     * counted as unread: a new entry with postCount 120 is stored with lastOpenedPostCount 120.
     */
    fun saveThreadSubscription(subscription: ThreadSubscription) {
        val current = threadSubscriptions()
        val exists = current.any {
            it.serviceId == subscription.serviceId &&
                it.boardName == subscription.boardName &&
                it.threadNumber == subscription.threadNumber
        }
        val next = current.filterNot {
            it.serviceId == subscription.serviceId &&
                it.boardName == subscription.boardName &&
                it.threadNumber == subscription.threadNumber
        }.toMutableList()
        next.add(
            0,
            if (exists || subscription.lastOpenedPostCount > 0) {
                subscription
            } else {
                subscription.copy(lastOpenedPostCount = subscription.postCount.coerceAtLeast(0))
            }
        )
        saveThreadSubscriptions(next)
    }

    /**
     * Replaces every subscription of the service with the given list, so entries missing from the
     * list are removed. Matching uses threadSubscriptionKey, which lowercases the board name, and
     * a match carries over read position, pin, hide and mute settings. New entries start read up
     * to their post count.
     */
    fun saveThreadSubscriptionsForService(serviceId: String, subscriptions: List<ThreadSubscription>) {
        val current = threadSubscriptions()
        val currentByKey = current.associateBy { threadSubscriptionKey(it) }
        // Local state (read position, pin, hide, mute) survives a refresh from the server.
        val next = subscriptions.map { item ->
            val old = currentByKey[threadSubscriptionKey(item)]
            if (old == null) {
                item.copy(lastOpenedPostCount = item.postCount.coerceAtLeast(0))
            } else {
                item.copy(
                    lastOpenedPostCount = old.lastOpenedPostCount,
                    lastOpenedAt = old.lastOpenedAt,
                    pinned = old.pinned,
                    hidden = old.hidden,
                    muteMode = old.muteMode,
                    muteStartTime = old.muteStartTime,
                    muteEndTime = old.muteEndTime
                )
            }
        }
        // The refreshed entries for this service go first, followed by every other service's
        // entries in their existing order.
        saveThreadSubscriptions(next + current.filterNot { it.serviceId == serviceId })
    }

    /**
     * Matches exactly on all three fields, and the list is rewritten even when nothing matches.
     */
    fun removeThreadSubscription(serviceId: String, boardName: String, threadNumber: Int) {
        saveThreadSubscriptions(
            threadSubscriptions().filterNot {
                it.serviceId == serviceId &&
                    it.boardName == boardName &&
                    it.threadNumber == threadNumber
            }
        )
    }

    /**
     * The mute mode is stored as given, and isMutedNow treats any value other than "all_day" or
     * "time" as not muted. Both times are normalised to HH:mm.
     */
    fun saveThreadSubscriptionSettings(
        serviceId: String,
        boardName: String,
        threadNumber: Int,
        muteMode: String,
        muteStartTime: String,
        muteEndTime: String
    ) {
        saveThreadSubscriptions(
            threadSubscriptions().map { item ->
                if (item.serviceId == serviceId && item.boardName == boardName && item.threadNumber == threadNumber) {
                    item.copy(
                        muteMode = muteMode,
                        muteStartTime = normalizeTime(muteStartTime),
                        muteEndTime = normalizeTime(muteEndTime)
                    )
                } else {
                    item
                }
            }
        )
    }

    /**
     * The service-level setting is checked first and returns true if it mutes. Otherwise the first
     * subscription whose URL, with trailing slashes removed, equals this URL decides. This is a
     * plain string comparison rather than the thread key, so query strings and letter case matter.
     * A null URL returns false.
     */
    fun isMutedForNotification(serviceId: String, url: String?): Boolean {
        settings().firstOrNull { it.serviceId == serviceId }?.let { setting ->
            if (isMutedNow(setting.muteMode, setting.muteStartTime, setting.muteEndTime)) return true
        }
        val normalizedUrl = url?.trimEnd('/') ?: return false
        val subscription = threadSubscriptions().firstOrNull {
            it.serviceId == serviceId && it.url.trimEnd('/') == normalizedUrl
        } ?: return false
        return isMutedNow(subscription.muteMode, subscription.muteStartTime, subscription.muteEndTime)
    }

    /**
     * settings() adds defaults for every selectable service, so the fallback of 10 applies only to
     * service ids that have no entry at all.
     */
    fun repeatMuteMinutesForService(serviceId: String): Int {
        return settings()
            .firstOrNull { it.serviceId == serviceId }
            ?.repeatMuteMinutes
            ?.coerceIn(0, 1440)
            ?: 10
    }

    /**
     * Records the current time for the notification's key on every call that gets past the early
     * returns, including calls that return true, so each repeat extends the quiet window. With a
     * 10-minute cooldown (600,000 ms), a repeat 5 minutes later (300,000 ms) is suppressed and one
     * 12 minutes later is not. A cooldown of 0 or a null key returns false without recording
     * anything.
     */
    fun shouldSuppressRepeatedNotification(notification: PushNotificationItem, cooldownMinutes: Int): Boolean {
        val minutes = cooldownMinutes.coerceIn(0, 1440)
        if (minutes <= 0) return false
        val key = repeatNotificationKey(notification) ?: return false
        val now = System.currentTimeMillis()
        val storedJson = prefs.getString("repeat_notification_seen", "{}") ?: "{}"
        // Unparseable stored JSON is replaced by an empty map instead of failing.
        val seen = runCatching { JSONObject(storedJson) }.getOrElse { JSONObject() }
        val lastSeen = seen.optLong(key, 0L)
        // Entries older than a day are dropped.
        val cutoff = now - (24 * 60 * 60 * 1000L)
        seen.keys().asSequence().toList().forEach { oldKey ->
            if (seen.optLong(oldKey, now) < cutoff) seen.remove(oldKey)
        }
        seen.put(key, now)
        prefs.edit().putString("repeat_notification_seen", seen.toString()).apply()
        // lastSeen was read before this call's own timestamp replaced it, so the first sighting of
        // a key always returns false.
        return lastSeen > 0L && now - lastSeen < minutes * 60_000L
    }

    /**
     * Writes the subscriptions in the given order with no size limit, normalising times and
     * clamping read positions.
     */
    private fun saveThreadSubscriptions(subscriptions: List<ThreadSubscription>) {
        val array = JSONArray()
        subscriptions.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("service_id", item.serviceId)
                    put("display_name", item.displayName)
                    put("board_name", item.boardName)
                    put("board_title", item.boardTitle)
                    put("thread_number", item.threadNumber)
                    put("title", item.title)
                    put("url", item.url)
                    put("post_count", item.postCount)
                    put("last_posted_at", item.lastPostedAt)
                    put("created_at", item.createdAt)
                    put("updated_at", item.updatedAt)
                    put("last_opened_post_count", item.lastOpenedPostCount.coerceAtLeast(0))
                    put("last_opened_at", item.lastOpenedAt)
                    put("pinned", item.pinned)
                    put("hidden", item.hidden)
                    put("mute_mode", item.muteMode)
                    put("mute_start_time", normalizeTime(item.muteStartTime))
                    put("mute_end_time", normalizeTime(item.muteEndTime))
                    put("page_status", item.pageStatus)
                    put("page_checked_at", item.pageCheckedAt)
                }
            )
        }
        prefs.edit().putString("thread_subscriptions", array.toString()).apply()
        refreshWidgets()
    }

    /**
     * Called after every write to accounts, notifications and subscriptions, but not after writes
     * to settings, the token or the tap action.
     */
    private fun refreshWidgets() {
        ZendezaHomeWidgetProvider.updateAll(appContext)
    }

    /**
     * Start is inclusive and end is exclusive, and equal times mute all day. With 22:00 to 07:00
     * the start is after the end, so 23:30 and 06:59 are muted and 07:00 is not. With 13:00 to
     * 14:00, only times from 13:00 up to but not including 14:00 are muted.
     */
    private fun isMutedNow(mode: String, start: String, end: String): Boolean {
        if (mode == "all_day") return true
        if (mode != "time") return false
        val now = LocalTime.now()
        val startTime = parseTime(start) ?: return false
        val endTime = parseTime(end) ?: return false
        if (startTime == endTime) return true
        // A range whose start is after its end spans midnight.
        return if (startTime.isBefore(endTime)) {
            !now.isBefore(startTime) && now.isBefore(endTime)
        } else {
            !now.isBefore(startTime) || now.isBefore(endTime)
        }
    }

    /**
     * The value is normalised before parsing, so "7:05" parses as 07:05.
     */
    private fun parseTime(value: String): LocalTime? {
        return runCatching { LocalTime.parse(normalizeTime(value)) }.getOrNull()
    }

    /**
     * The hour is clamped to 0..23 and the minute to 0..59 without wrapping: "7:30" becomes
     * "07:30" and "25:75" becomes "23:59". Text that does not match, such as "7:5" or "", becomes
     * "00:00" rather than the 22:00 or 07:00 defaults.
     */
    private fun normalizeTime(value: String): String {
        val match = Regex("(\\d{1,2}):(\\d{2})").matchEntire(value.trim()) ?: return "00:00"
        val hour = match.groupValues[1].toIntOrNull()?.coerceIn(0, 23) ?: 0
        val minute = match.groupValues[2].toIntOrNull()?.coerceIn(0, 59) ?: 0
        return "%02d:%02d".format(hour, minute)
    }

    private fun notificationThreadKey(notification: PushNotificationItem): String? {
        return notificationThreadKey(notification.serviceId, notification.url)
    }

    /**
     * The board name is lowercased so that server entries differing only in case still match their
     * stored local state.
     */
    private fun threadSubscriptionKey(subscription: ThreadSubscription): String {
        return "${subscription.serviceId}|${subscription.boardName.lowercase()}|${subscription.threadNumber}"
    }

    // Keys a URL by its thread path segment, or by the board taken from the host's first label.
    private fun notificationThreadKey(serviceId: String, url: String?): String? {
        // The fragment and query are removed first, so they never affect the key.
        val rawUrl = url.orEmpty().substringBefore('#').substringBefore('?')
        // If the URL cannot be parsed, the host and path are empty and the key is null.
        val uri = runCatching { URI(rawUrl) }.getOrNull()
        val host = uri?.host?.lowercase().orEmpty()
        val boardFromHost = host.substringBefore('.').takeIf { it.isNotBlank() && it != "www" }
        val threadSegment = uri?.path.orEmpty().split('/').firstOrNull { Regex("\\d+").matches(it) }
        return when {
            threadSegment.isNullOrBlank() -> boardFromHost?.let { "$serviceId|board|$host|$it" }
            else -> "$serviceId|thread|$host|$threadSegment"
        }
    }

    /**
     * Reuses the thread key, so the repeat cooldown applies per thread or board rather than per
     * individual notification.
     */
    private fun repeatNotificationKey(notification: PushNotificationItem): String? {
        return notificationThreadKey(notification)
    }
}
