package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem

/**
 * Gives every notification the same null content type.
 */
val NotificationListNullContentType = { _: PushNotificationItem -> null }
