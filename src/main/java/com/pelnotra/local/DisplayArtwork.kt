package com.pelnotra.local

import android.graphics.Bitmap

/**
 * Holds an optional bitmap with its optional credit, both null by default.
 */
internal data class DisplayArtwork(
    val bitmap: Bitmap? = null,
    val credit: ArtworkCredit? = null,
)
