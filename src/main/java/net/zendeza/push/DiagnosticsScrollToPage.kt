/*
 * Scrolls the diagnostics pager to a fixed page with animation, run as a suspend block given a
 * coroutine scope.
 */
package net.zendeza.push

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class DiagnosticsScrollToPage(
    private val diagnosticPagerState: PagerState,
    private val index: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        diagnosticPagerState.animateScrollToPage(index)
    }
}
