package com.pelnotra.local

import android.graphics.Bitmap

/**
 * Pairs a downloaded bitmap with its credit; neither may be null.
 */
data class DownloadedArtwork(
    val bitmap: Bitmap,
    val credit: ArtworkCredit,
)
