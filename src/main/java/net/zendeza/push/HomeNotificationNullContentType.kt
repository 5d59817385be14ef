package net.zendeza.push

/**
 * Gives every thread the same null content type.
 */
val HomeNotificationNullContentType = { _: HomeNotificationThread -> null }
