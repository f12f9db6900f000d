package com.pelnotra.local

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import org.json.JSONObject

// Bottom sheet listing built-in and saved equalizer presets, with dialogs for saving, renaming and deleting a preset.
@Composable
private fun EqPresetSheet(settings: EqSettings, onClose: () -> Unit, onApply: (EqSettings) -> Unit, onRenameActive: (String, String) -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences("eq_presets", Context.MODE_PRIVATE) }
    // Loaded once per sheet. Later saves, renames and deletes must update this state as well as
    // prefs.
    val custom = remember {
        mutableStateOf(prefs.all.mapNotNull { (name, raw) ->
            runCatching {
                // Every prefs entry is read as a JSON preset keyed by its name. A non-string value
                // or malformed JSON throws inside runCatching, so that entry is skipped rather
                // than failing the sheet.
                val json = JSONObject(raw as String)
                val array = json.getJSONArray("bands")
                // Bands always end up with one value per entry of eqFrequencies. Extra stored
                // values are ignored, and a shorter array throws, which drops that preset.
                EqSettings(custom = true, bands = eqFrequencies.indices.map { index ->
                    array.getDouble(index).toFloat().coerceIn(-12f, 12f)
                }, preamp = json.optDouble("preamp", 0.0).toFloat().coerceIn(-12f, 12f),
                    bass = json.optDouble("bass", 0.0).toFloat().coerceIn(0f, 1f),
                    surround = json.optDouble("surround", 0.0).toFloat().coerceIn(0f, 1f),
                    preset = name)
            }.getOrNull()
        }.sortedWith(compareBy { it.preset.lowercase() }))
    }
    val editing = rememberSaveable { mutableStateOf(false) }
    val naming = rememberSaveable { mutableStateOf(false) }
    // Null means saving a new preset. Otherwise this holds the old name being renamed.
    val renamed = rememberSaveable { mutableStateOf<String?>(null) }
    val name = rememberSaveable { mutableStateOf("") }
    val removing = rememberSaveable { mutableStateOf<String?>(null) }
    // Built-in presets swap only the bands and name, so the current preamp, bass and surround
    // carry over.
    val builtIn = eqPresets.map { (preset, bands) -> settings.copy(bands = bands, preset = preset) }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = background) {
        presetSheetContent(renamed, name, naming, builtIn, editing, onApply, settings, removing, onClose, custom, this)
    }
    if (naming.value) {
        // The trimmed name is both validated and saved. It may not match "Thủ công" or any
        // built-in preset, ignoring case.
        val trimmed = name.value.trim()
        // Nếu không ngoại trừ chính mẫu đó, đổi tên thành cùng chữ hoa/thường cũng bị hiểu nhầm là trùng tên.
        val valid = trimmed.isNotBlank() && !trimmed.equals("Thủ công", true) && eqPresets.keys.none { it.equals(trimmed, true) } && custom.value.none { it.preset != renamed.value && it.preset.equals(trimmed, true) }
        AlertDialog(onDismissRequest = { naming.value = false }, confirmButton = { TextButton(enabled = valid, onClick = { confirmPreset(renamed, settings, trimmed, prefs, onRenameActive, naming, valid, custom) }) { Text(uiText(if (renamed.value == null) R.string.mp_luu_preset_7979bfd else R.string.mp_doi_ten_mp_bba567b)) } }, dismissButton = { TextButton(onClick = { naming.value = false }) { Text(uiText(R.string.mp_huy_mp_7fcad13)) } }, title = { Text(uiText(if (renamed.value == null) R.string.mp_luu_mau_eq_0a41d18 else R.string.mp_oi_ten_mau_eq_8b7974a)) }, text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(40) }, singleLine = true, label = { Text(uiText(R.string.mp_ten_mp_gin__eq_696d360)) }) })
    }
    // Holds the name awaiting delete confirmation. Null hides the dialog.
    removing.value?.let { preset ->
        AlertDialog(onDismissRequest = { removing.value = null }, confirmButton = { TextButton(onClick = { removePreset(prefs, preset, onRenameActive, custom, removing) }) { Text(uiText(R.string.mp_xoa_mp_6f313db)) } }, dismissButton = { TextButton(onClick = { removing.value = null }) { Text(uiText(R.string.mp_huy_mp_7fcad13)) } }, title = { Text(uiText(R.string.mp_xoa_mau_p1_6abaee7, preset)) })
    }
}
