/*
 * Animates the pager one page forward, clamped to the last index: with 3 pages, page 2 stays at 2.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextPage(
    pagerState: PagerState,
    servicePages: List<List<TotemServiceOption>>
) {
    val nextPage = (pagerState.currentPage + 1).coerceAtMost(servicePages.lastIndex)
    pagerState.animateScrollToPage(nextPage)
}
