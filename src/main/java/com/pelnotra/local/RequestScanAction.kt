package com.pelnotra.local

/** Tham chiếu tới [MainActivity.requestScan]. */
private fun MainActivity.requestScanAction(): () -> Unit = ::requestScan
