/*
 * Per-service push preferences in which every field except serviceId has a default, so
 * PushSettings(serviceId) gives replies, own threads, favorite threads and system on, admin off,
 * and mute mode "off".
 */
package net.zendeza.push.data

data class PushSettings(
    val serviceId: String,
    val replyEnabled: Boolean = true,
    val ownThreadEnabled: Boolean = true,
    val favoriteThreadEnabled: Boolean = true,
    val adminEnabled: Boolean = false,
    val systemEnabled: Boolean = true,
    val muteNightEnabled: Boolean = false,
    val muteMode: String = "off",
    val muteStartTime: String = "22:00",
    val muteEndTime: String = "07:00",
    val repeatMuteMinutes: Int = 10,
)
