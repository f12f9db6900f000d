/*
 * Pairs an image string with its ArtworkCredit attribution.
 */
package com.pelnotra.local

internal data class ArtworkCandidate(val image: String, val credit: ArtworkCredit)
