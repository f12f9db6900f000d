/*
 * Keeps the equalizer state in one shared state flow and copies it to and from private shared
 * preferences. `load` reads each stored value, clamps bands and preamp to -12..12 and bass and
 * surround to 0..1, then replaces the flow value in a single assignment. `save` writes the current
 * flow value back, storing each band under a key built from its index.
 */
package com.pelnotra.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

object AudioEffects {
    private const val PREFS_NAME = "audio_effects"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_PREAMP = "preamp"
    private const val KEY_BASS = "bass"
    private const val KEY_SURROUND = "surround"
    private const val KEY_PRESET = "preset"

    /**
     * Holds defaults until `load` runs; collectors receive each whole replacement, never a partial
     * update.
     */
    val settings = MutableStateFlow(EqSettings())

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        // Reads one band per entry of `eqFrequencies`, from keys band_0 to band_9; for example, a
        // stored 20 comes back as 12.
        val bands = eqFrequencies.indices.map { i ->
            prefs.getFloat("band_$i", 0f).coerceIn(-12f, 12f)
        }
        val preamp = prefs.getFloat(KEY_PREAMP, 0f).coerceIn(-12f, 12f)
        val bass = prefs.getFloat(KEY_BASS, 0f).coerceIn(0f, 1f)
        val surround = prefs.getFloat(KEY_SURROUND, 0f).coerceIn(0f, 1f)
        // The elvis operator covers the nullable return type, so `preset` is never null.
        val preset = prefs.getString(KEY_PRESET, "Thủ công") ?: "Thủ công"
        settings.value = EqSettings(enabled, bands, preamp, bass, surround, preset)
    }

    fun save(context: Context) {
        val s = settings.value
        // The inner `apply` is Kotlin's scope function on the editor; the trailing `apply()`
        // writes asynchronously, so `save` returns before the values reach disk.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putBoolean(KEY_ENABLED, s.enabled)
            // `load` reads only `eqFrequencies.size` keys, so any band past index 9 written here
            // is never read back.
            s.bands.forEachIndexed { i, v -> putFloat("band_$i", v) }
            putFloat(KEY_PREAMP, s.preamp)
            putFloat(KEY_BASS, s.bass)
            putFloat(KEY_SURROUND, s.surround)
            putString(KEY_PRESET, s.preset)
        }.apply()
    }
}

/**
 * Ten centre frequencies, in ascending order; their count sets how many bands `load` reads.
 */
val eqFrequencies = listOf(32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)

/**
 * Each preset lists ten gains in `eqFrequencies` order, all inside the -12..12 range that `load`
 * enforces.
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
