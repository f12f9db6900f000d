package com.pelnotra.local

/** Attribution for an artwork: provider, source page, author and licence. */
data class ArtworkCredit(
    val provider: String,
    val page: String,
    val author: String = "",
    val license: String = "",
    val licenseUrl: String = ""
)
