/*
 * Builds Android notification channels from an ID, display name and importance; static for Java
 * callers.
 */
package net.zendeza.push

import android.app.NotificationChannel

object NotificationChannels {
    @JvmStatic
    fun create(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun m() {
    }
}
