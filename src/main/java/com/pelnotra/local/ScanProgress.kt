package com.pelnotra.local

/**
 * A scan's progress: [processed] files out of [total].
 */
data class ScanProgress(val processed: Int, val total: Int)
