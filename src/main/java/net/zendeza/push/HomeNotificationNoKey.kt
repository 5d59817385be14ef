package net.zendeza.push

/**
 * Gives every thread a null key, so no item gets an explicit key.
 */
val HomeNotificationNoKey = { _: HomeNotificationThread -> null }
