/*
 * Suspends while this pager animates its scroll to the given page index.
 */
package net.zendeza.push

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.animateToNotificationPage(page: Int) {
    animateScrollToPage(page)
}
