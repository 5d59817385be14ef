/*
 * Holds one followed thread's identity, board, post count and string timestamps, plus per-user
 * display and mute settings.
 */
package net.zendeza.push.data

/**
 * Defaults describe a fresh entry: nothing opened, unpinned, visible, mute off with a 22:00 to
 * 07:00 window, page status unknown.
 */
data class ThreadSubscription(
    val serviceId: String,
    val displayName: String,
    val boardName: String,
    val boardTitle: String,
    val threadNumber: Int,
    val title: String,
    val url: String,
    val postCount: Int,
    val lastPostedAt: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val lastOpenedPostCount: Int = 0,
    val lastOpenedAt: String? = null,
    val pinned: Boolean = false,
    val hidden: Boolean = false,
    val muteMode: String = "off",
    val muteStartTime: String = "22:00",
    val muteEndTime: String = "07:00",
    val pageStatus: String = "unknown",
    val pageCheckedAt: String? = null
)
