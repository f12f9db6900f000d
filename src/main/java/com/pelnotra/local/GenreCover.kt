package com.pelnotra.local

import android.graphics.Bitmap

/** Ảnh bìa thể loại kèm credit của ảnh; credit có thể null. */
data class GenreCover(
    val bitmap: Bitmap,
    val credit: ArtworkCredit?,
)
