/*
 * Animates the pager one page back, never below page 0, so the first page stays put.
 */
package br.com.valratix.minhafila.totem

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(
    pagerState: PagerState
) {
    val previousPage = (pagerState.currentPage - 1).coerceAtLeast(0)
    pagerState.animateScrollToPage(previousPage)
}
