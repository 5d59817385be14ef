/*
 * Function object that applies one updated PushSettings to the held settings list through
 * updateServiceSetting, reporting via the callback.
 */
package net.zendeza.push

import net.zendeza.push.data.PushSettings

internal class ServiceSettingUpdater(
    private val settings: List<PushSettings>,
    private val onSettingsChanged: (List<PushSettings>) -> Unit,
) : (PushSettings) -> Unit {
    override fun invoke(updated: PushSettings) {
        updateServiceSetting(settings, onSettingsChanged, updated)
    }
}
