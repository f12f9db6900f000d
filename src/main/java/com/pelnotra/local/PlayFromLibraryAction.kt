package com.pelnotra.local

/** Tham chiếu tới [MainActivity.playFromLibrary]. */
private fun MainActivity.playFromLibraryAction(): (List<LocalMedia>, Int) -> Unit = ::playFromLibrary
