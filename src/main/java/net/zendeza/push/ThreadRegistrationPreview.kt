/*
 * Describes one thread, by service, board and number, along with its optional subscription, error
 * message and selection and registration flags.
 */
package net.zendeza.push

import net.zendeza.push.data.ServiceConfig
import net.zendeza.push.data.ThreadSubscription

/**
 * Every field after threadNumber has a default of null or false, so a preview can be built from
 * just service, board and thread number.
 */
internal data class ThreadRegistrationPreview(
    val service: ServiceConfig,
    val boardName: String,
    val threadNumber: Int,
    val subscription: ThreadSubscription? = null,
    val errorMessage: String? = null,
    val selected: Boolean = false,
    val registered: Boolean = false,
    val registering: Boolean = false,
)
