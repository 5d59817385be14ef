package net.zendeza.push

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Runs onRefresh while refreshing holds true.
 */
internal class DiagnosticsRefresh(
    private val onRefresh: suspend () -> Unit,
    private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Set before the call so the flag stays true for the whole refresh.
        refreshing.value = true
        try {
            onRefresh()
        } finally {
            // The refreshing flag is cleared whether the refresh succeeds or fails.
            refreshing.value = false
        }
    }
}
