package com.pelnotra.local

/**
 * Equalizer state defaults: disabled, ten zero bands, zero preamp, bass and surround.
 */
data class EqSettings(
    val enabled: Boolean = false,
    val bands: List<Float> = List(10) { 0f },
    val preamp: Float = 0f,
    val bass: Float = 0f,
    val surround: Float = 0f,
    val preset: String = "Thủ công",
)
