/*
 * Application subclass that creates the notification channels during process start-up.
 */
package net.zendeza.push

import android.app.Application
import net.zendeza.push.fcm.NotificationHelper

class ZendezaPushApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.ensureChannels(this)
    }
}
