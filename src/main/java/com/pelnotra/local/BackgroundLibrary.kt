package com.pelnotra.local

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps CPU-bound library work off the caller's thread by running it on Dispatchers.Default.
 */
private suspend fun <T> backgroundLibrary(calculate: () -> T): T =
    withContext(Dispatchers.Default) { calculate() }
