/*
 * Requests version info and writes it into the state only on success; on failure the previous
 * value, possibly null, stays.
 */
package net.zendeza.push

import androidx.compose.runtime.MutableState
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.VersionInfo

suspend fun fetchVersionInfo(
    client: PushApiClient,
    versionInfo: MutableState<VersionInfo?>
) {
    client.fetchVersion()
        .onSuccess { versionInfo.value = it }
}
