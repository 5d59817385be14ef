/*
 * Animated pager scroll to a page, behaving the same as the notification-page helper.
 */
package net.zendeza.push

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.animateToSettingsPage(page: Int) {
    animateScrollToPage(page)
}
