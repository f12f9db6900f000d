@file:JvmName("AudioEffectsKt")

package com.pelnotra.local

/**
 * Ten band frequencies. Bands and every preset list follow this order, so their sizes must stay
 * equal.
 */
val eqFrequencies = listOf(32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

/**
 * Each preset gives one gain per eqFrequencies entry. Every value lies within the -12..12 range
 * that load clamps to.
 */
val eqPresets = mapOf(
    "Bass Boost" to listOf(6f, 6f, 5f, 3f, 1f, -1f, -3f, -4f, -4f, -4f),
    "Treble Boost" to listOf(-4f, -4f, -4f, -2f, 0f, 2f, 4f, 6f, 6f, 6f),
    "Bass & Treble Boost" to listOf(5f, 4f, 1f, -4f, -3f, 0f, 3f, 6f, 6f, 6f),
    "Vocal Boost" to listOf(-1f, -3f, -2f, 0f, 3f, 3f, 3f, 1f, 1f, -1f),
    "Classical" to listOf(0f, 0f, 0f, 0f, 0f, 0f, 1f, -4f, -4f, -5f),
    "Club" to listOf(0f, 0f, 4f, 3f, 3f, 3f, 2f, 0f, 0f, 0f),
    "Dance" to listOf(4f, 3f, 1f, 0f, 0f, -2f, -3f, -3f, 0f, 0f),
    "Flat" to listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
    "Headphones" to listOf(2f, 4f, 3f, -2f, -2f, 0f, 1f, 4f, 5f, 6f),
    "Live" to listOf(-4f, -2f, 0f, 1f, 1f, 1f, 0f, 0f, 0f, 0f),
    "Lounge" to listOf(0f, -1f, -2f, -3f, -2f, 0f, 1f, 2f, 2f, 2f),
    "Pop" to listOf(0f, 3f, 4f, 5f, 4f, 1f, 0f, 0f, 0f, 0f),
    "Reggae" to listOf(0f, 0f, 0f, -3f, -1f, 3f, 4f, 4f, 0f, 0f),
    "Rock" to listOf(4f, 3f, -2f, -4f, -3f, -1f, 2f, 4f, 4f, 4f),
    "Soft" to listOf(0f, -1f, -2f, -3f, -2f, 0f, 2f, 3f, 3f, 3f),
    "Soft Rock" to listOf(1f, 1f, 0f, -2f, -3f, -2f, 0f, 1f, 2f, 5f),
    "Techno" to listOf(3f, 2f, -1f, -3f, -3f, -1f, 2f, 3f, 3f, 3f),
)
