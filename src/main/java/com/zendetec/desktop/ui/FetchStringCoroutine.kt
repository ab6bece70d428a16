/*
 * Suspends on AdRepository.fetchRemoteJson and returns its string result, or null, unchanged.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.AdRepository
import kotlinx.coroutines.CoroutineScope

internal class FetchStringCoroutine {
    suspend fun runSuspend(scope: CoroutineScope): String? =
        AdRepository.fetchRemoteJson()
}
