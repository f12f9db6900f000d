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

    val settings = MutableStateFlow(EqSettings())

    fun load(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        // One band per eqFrequencies entry; absent keys read as 0, and extra stored bands are
        // ignored.
        val bands = eqFrequencies.indices.map { i ->
            prefs.getFloat("band_$i", 0f).coerceIn(-12f, 12f)
        }
        // Gains are clamped to -12..12, so a stored 15 loads as 12.
        val preamp = prefs.getFloat(KEY_PREAMP, 0f).coerceIn(-12f, 12f)
        val bass = prefs.getFloat(KEY_BASS, 0f).coerceIn(0f, 1f)
        val surround = prefs.getFloat(KEY_SURROUND, 0f).coerceIn(0f, 1f)
        // Same default preset name as EqSettings.
        val preset = prefs.getString(KEY_PRESET, "Thủ công") ?: "Thủ công"
        settings.value = EqSettings(enabled, bands, preamp, bass, surround, preset)
    }

    fun save(context: Context) {
        val s = settings.value
        // apply() commits in the background, and all these edits are written together.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putBoolean(KEY_ENABLED, s.enabled)
            s.bands.forEachIndexed { i, v -> putFloat("band_$i", v) }
            putFloat(KEY_PREAMP, s.preamp)
            putFloat(KEY_BASS, s.bass)
            putFloat(KEY_SURROUND, s.surround)
            putString(KEY_PRESET, s.preset)
        }.apply()
    }
}
