package com.pelnotra.local

/** Tham chiếu tới [MainActivity.toggleFavorite]. */
private fun MainActivity.toggleFavoriteAction(): (String) -> Unit = ::toggleFavorite
