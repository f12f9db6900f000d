package com.pelnotra.local

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private fun currentSettings(settings: State<EqSettings>) = settings.value

private fun presetsOpen(presetsOpen: State<Boolean>) = presetsOpen.value

private fun setPresetsOpen(presetsOpen: MutableState<Boolean>, open: Boolean) {
    presetsOpen.value = open
}

private fun selectedBand(selectedBand: MutableIntState) = selectedBand.intValue

private fun setSelectedBand(selectedBand: MutableIntState, index: Int) {
    selectedBand.intValue = index
}

private fun updateSettings(transform: (EqSettings) -> EqSettings) {
    // Read-modify-write on the shared state. The transform sees the current settings, and the
    // whole object is replaced so readers of the State recompose.
    AudioEffects.settings.value = transform(AudioEffects.settings.value)
}

private fun persistSettings(context: Context) {
    AudioEffects.save(context)
}

private fun changeBand(
    selectedBand: MutableIntState,
    index: Int,
    level: Float
) {
    setSelectedBand(selectedBand, index)
    // Editing a single band switches the preset to the manual one
    updateSettings { state ->
        val newBands = state.bands.toMutableList()
        // The index must lie within the bands list, or this throws IndexOutOfBoundsException. The
        // level is stored without clamping.
        newBands[index] = level
        state.copy(bands = newBands, presetName = "Thủ công")
    }
}

private fun persistAndClose(onClose: () -> Unit, context: Context) {
    // Settings are saved before onClose runs, so closing never drops the latest edits.
    persistSettings(context)
    onClose()
}

private fun persistAndCloseFromPanel(onClose: () -> Unit, context: Context) {
    persistSettings(context)
    onClose()
}

@Composable
private fun EffectsSection(context: Context, settings: State<EqSettings>) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(uiText(R.string.mp_hieu_ung_f7d8bce), style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(), Arrangement.spacedBy(16.dp), Alignment.Top
        ) {
            val bassValue = currentSettings(settings).bass
            // Both effects use the one global enabled flag rather than a flag of their own.
            val bassEnabled = currentSettings(settings).enabled
            // onChange only updates the in-memory settings. Saving waits for onFinish, so a drag
            // does not write to storage at every step.
            EqEffect(
                "Bass Boost", bassValue, bassEnabled, Modifier.weight(1f),
                onFinish = remember(context) { { persistSettings(context) } },
                onChange = remember {
                    { value: Float ->
                        updateSettings { it.copy(bass = value) }
                    }
                })
            val surroundValue = currentSettings(settings).surround
            val surroundEnabled = currentSettings(settings).enabled
            EqEffect(
                "3D Surround", surroundValue, surroundEnabled, Modifier.weight(1f),
                onFinish = remember(context) { { persistSettings(context) } },
                onChange = remember {
                    { value: Float ->
                        updateSettings {
                            it.copy(
                                surround = value
                            )
                        }
                    }
                })
        }
    }
}
