package net.zendeza.push

import net.zendeza.push.data.PushNotificationItem

/**
 * Gives every notification a null key, so no item gets an explicit key.
 */
val NotificationListNoKey = { _: PushNotificationItem -> null }
