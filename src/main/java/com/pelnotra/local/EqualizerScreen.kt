/*
 * Shows and edits the shared equalizer state held in AudioEffects.settings. Every edit goes
 * through updateSettings, which replaces the whole EqSettings value, so the screen and all its
 * controls recompose from one source. Drags update the state live, and AudioEffects.save runs only
 * when a gesture or dialog ends, when a toggle or preset is applied, or when the screen closes.
 * EqPresetSheet loads saved presets from the "eq_presets" preferences as JSON and lists them with
 * the built-in eqPresets. confirmPreset and removePreset write those preferences back and report
 * the old and new name, so the screen's active preset name follows renames and deletions. The
 * graph and rotary knobs map pointer positions onto gains of -12..12 dB and effect amounts of
 * 0..1.
 */
package com.pelnotra.local

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

// Accent used by the equalizer; the midnight skin gets its own fixed colour.
private val EqAccent: Color
    /**
     * This getter is composable because it reads LocalAppSkin, so it can only be read during
     * composition. PresetCurve, for example, reads it into a local before its draw lambda runs.
     */
    @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFB0ED67) else accent

/**
 * Root composable of the screen. It collects the shared settings, keeps the selected band and
 * whether the preset sheet is open, and passes callbacks down that write AudioEffects.settings and
 * save through AudioEffects.
 */
@Composable
fun EqualizerScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // collectAsState turns the shared settings into Compose state, so each updateSettings write
    // recomposes everything that reads settings here.
    val settings by AudioEffects.settings.collectAsState()
    var presetsOpen by remember { mutableStateOf(false) }
    // The sixth band starts selected. The graph's touch mapping assumes band indices 0..9.
    val selectedBandState = remember { mutableIntStateOf(5) }
    val selectedBand by selectedBandState
    fun persist() = persistSettings(context)
    fun update(transform: (EqSettings) -> EqSettings) = updateSettings(transform)
    // This local function takes two arguments, so its body resolves to the three-argument
    // top-level changeBand, which also records the touched band in selectedBandState.
    fun changeBand(index: Int, level: Float) = changeBand(selectedBandState, index, level)
    // Saving before calling onClose means values are stored even when the last change was a live
    // drag. The system back gesture and the back arrow both run this same order.
    val close = remember(context, onClose) { { persist(); onClose() } }
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(background).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Performs the same save-then-close as the back handler, remembered separately with
            // the same keys.
            IconButton(onClick = remember(context, onClose) { { persist(); onClose() } }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = uiText(R.string.mp_dong_42ec9cc)) }
            Text(uiText(R.string.mp_hieu_ung_am_thanh_295138b), style = MaterialTheme.typography.headlineSmall)
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(shape = RoundedCornerShape(18.dp), color = panel) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("EQUALIZER", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Reset builds a fresh EqSettings that keeps only the enabled flag, so bands,
                    // preamp, effects and preset name fall back to EqSettings' defaults. The
                    // result is then saved at once.
                    TextButton(onClick = remember(context) { { update { EqSettings(enabled = it.enabled) }; persist() } }) { Text(uiText(R.string.mp_lam_lai_295230d)) }
                    // Toggling copies only enabled and saves immediately. Controls below use the
                    // flag to grey out and to ignore input.
                    Switch(settings.enabled, remember(context) { { value -> update { it.copy(enabled = value) }; persist() } }, colors = SwitchDefaults.colors(checkedTrackColor = EqAccent, checkedThumbColor = background))
                }
                // Opens the preset sheet. The button shows the active preset name and a thumbnail
                // of the current band curve.
                FilledTonalButton({ presetsOpen = true }, Modifier.fillMaxWidth()) {
                    Text(uiText(R.string.mp_cai_san_p1_8d10a55, settings.preset), Modifier.weight(1f))
                    PresetCurve(settings.bands)
                    Spacer(Modifier.width(10.dp))
                    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null)
                }
                // The graph calls changeBand live while a finger moves and calls persist once when
                // it lifts, so preferences are written once per drag.
                EqGraph(
                    settings,
                    selectedBand,
                    ::changeBand,
                    ::persist,
                )
                // Readout for the selected band. For example, a 1000 Hz band at 3 dB reads "1k Hz
                // ·  +3.0 dB".
                Text(
                    "${freqLabel(eqFrequencies[selectedBand])} Hz  ·  ${signedDb(settings.bands[selectedBand])}",
                    color = EqAccent,
                    style = MaterialTheme.typography.labelMedium,
                )
                // This slider edits whichever band is selected. The remembered lambda reads
                // selectedBand through its state delegate on each call, so it targets the current
                // band even though it is created only once.
                EqSlider(
                    uiText(R.string.mp_muc_cua_dai_ang_chon_f963bec),
                    settings.bands[selectedBand],
                    settings.enabled,
                    -12f..12f,
                    ::persist,
                    remember { { changeBand(selectedBand, it) } },
                )
                // Preamp readout, formatted the same way as band gains, for example "-2.5 dB".
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Preamp")
                    Text(signedDb(settings.preamp), color = EqAccent)
                }
                // Persist only when the drag finishes, not on every value change.
                EqSlider(
                    "Preamp",
                    settings.preamp,
                    settings.enabled,
                    -12f..12f,
                    ::persist,
                ) { value -> update { it.copy(preamp = value) } }
            }
        }
        // EffectsSection receives the State object rather than a value and reads it on each
        // recomposition through currentSettings.
        Surface(shape = RoundedCornerShape(18.dp), color = panel) { EffectsSection(context, AudioEffects.settings.collectAsState()) }
        }
    }
    // Applying a preset forces enabled to true, saves, and closes the sheet. The rename callback
    // changes the active name only when the renamed or deleted preset is the active one. A null
    // new name, which signals a deletion, falls back to the manual name. This callback is keyed on
    // settings, so it compares against the current preset.
    if (presetsOpen) EqPresetSheet(
        settings,
        remember { { presetsOpen = false } },
        remember(context) { { preset -> update { preset.copy(enabled = true) }; persist(); presetsOpen = false } },
        remember(settings, context) { { old, newName -> if (settings.preset == old) { update { it.copy(preset = newName ?: "Thủ công") }; persist() } } },
    )
}

/**
 * Small accessors over Compose state holders. Reading through them inside composition still
 * subscribes the caller to the state.
 */
private fun currentSettings(settings: State<EqSettings>) = settings.value

private fun presetsOpen(presetsOpen: State<Boolean>) = presetsOpen.value

/**
 * Writing the state recomposes the screen, which shows or hides EqPresetSheet.
 */
private fun setPresetsOpen(presetsOpen: MutableState<Boolean>, open: Boolean) {
    presetsOpen.value = open
}

private fun selectedBand(selectedBand: MutableIntState) = selectedBand.intValue

/**
 * Changing the index moves the graph's enlarged handle, the readout and the band slider to the new
 * band.
 */
private fun setSelectedBand(selectedBand: MutableIntState, index: Int) {
    selectedBand.intValue = index
}

/**
 * Read-modify-write on the shared settings. The transform receives the current value and its
 * result replaces it whole, so callers express edits as copy() calls.
 */
private fun updateSettings(transform: (EqSettings) -> EqSettings) {
    AudioEffects.settings.value = transform(AudioEffects.settings.value)
}

/**
 * Saving is delegated entirely to AudioEffects.save, which decides what is stored.
 */
private fun persistSettings(context: Context) {
    AudioEffects.save(context)
}

/**
 * Selects the band and sets its gain. For example, index 3 with level 4.5 gives bands[3] = 4.5 and
 * the manual preset name. The index must lie within bands, or the list assignment throws.
 */
private fun changeBand(
    selectedBand: MutableIntState,
    index: Int,
    level: Float
) {
    // The band is selected before the level is written, so the readout and slider follow the band
    // being dragged on the graph.
    setSelectedBand(selectedBand, index)
    // Editing a single band switches the preset to the manual one
    updateSettings { state ->
        val newBands = state.bands.toMutableList()
        newBands[index] = level
        state.copy(bands = newBands, preset = "Thủ công")
    }
}

/**
 * Saves and then closes, in the same order as the screen's close lambda.
 */
private fun persistAndClose(onClose: () -> Unit, context: Context) {
    persistSettings(context)
    onClose()
}

/**
 * Same save-then-close sequence as persistAndClose.
 */
private fun persistAndCloseFromPanel(onClose: () -> Unit, context: Context) {
    persistSettings(context)
    onClose()
}

/**
 * Two rotary knobs of equal width for bass and surround. Each turn writes the shared settings
 * live, and saving happens when the gesture or an accessibility set ends.
 */
@Composable
private fun EffectsSection(context: Context, settings: State<EqSettings>) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(uiText(R.string.mp_hieu_ung_f7d8bce), style = MaterialTheme.typography.titleMedium)
        Row(
            Modifier.fillMaxWidth(), Arrangement.spacedBy(16.dp), Alignment.Top
        ) {
            // Both values come from the State passed in, so each recomposition draws the knob at
            // the latest amount.
            val bassValue = currentSettings(settings).bass
            val bassEnabled = currentSettings(settings).enabled
            // The onChange lambdas are remembered with no keys. They capture nothing from
            // composition, only the top-level updateSettings.
            EqEffect(
                "Bass Boost", bassValue, bassEnabled, Modifier.weight(1f),
                onFinish = remember(context) { { persistSettings(context) } },
                onChange = remember {
                    { value: Float ->
                        updateSettings { it.copy(bass = value) }
                    }
                })
            // Surround is read the same way as bass, and both knobs share the single enabled flag.
            val surroundValue = currentSettings(settings).surround
            val surroundEnabled = currentSettings(settings).enabled
            EqEffect(
                "3D Surround", surroundValue, surroundEnabled, Modifier.weight(1f),
                onFinish = remember(context) { { persistSettings(context) } },
                onChange = remember {
                    { value: Float ->
                        updateSettings {
                            // Only the surround field changes. Bands, preamp and preset name are
                            // kept.
                            it.copy(
                                surround = value
                            )
                        }
                    }
                })
        }
    }
}

// Bottom sheet listing built-in and saved equalizer presets, with dialogs for saving, renaming and deleting a preset.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EqPresetSheet(settings: EqSettings, onClose: () -> Unit, onApply: (EqSettings) -> Unit, onRenameActive: (String, String?) -> Unit) {
    // The preferences file is keyed by preset name, and each value is a JSON object with bands,
    // preamp, bass and surround.
    val context = LocalContext.current
    // Remembered per context, so recompositions reuse the same SharedPreferences handle.
    val prefs = remember(context) { context.getSharedPreferences("eq_presets", Context.MODE_PRIVATE) }
    // Parsed once per opening of the sheet. One band is read for each index of eqFrequencies,
    // clamped to -12..12. Preamp is clamped the same way, and bass and surround are clamped to
    // 0..1, with missing fields defaulting to 0. An entry that is not a string, or whose bands
    // array is too short, throws inside runCatching and is skipped. Presets are sorted by
    // lowercase name.
    val custom = remember {
        mutableStateOf(prefs.all.mapNotNull { (name, raw) ->
            runCatching {
                val json = JSONObject(raw as String)
                val array = json.getJSONArray("bands")
                EqSettings(bands = eqFrequencies.indices.map { index ->
                    array.getDouble(index).toFloat().coerceIn(-12f, 12f)
                }, preamp = json.optDouble("preamp", 0.0).toFloat().coerceIn(-12f, 12f),
                    bass = json.optDouble("bass", 0.0).toFloat().coerceIn(0f, 1f),
                    surround = json.optDouble("surround", 0.0).toFloat().coerceIn(0f, 1f),
                    preset = name)
            }.getOrNull()
        }.sortedWith(compareBy { it.preset.lowercase() }))
    }
    // Saveable so the dialogs survive configuration changes. renamed holds the preset being
    // renamed, or null when saving a new one. removing holds the name awaiting deletion
    // confirmation.
    val editing = rememberSaveable { mutableStateOf(false) }
    val naming = rememberSaveable { mutableStateOf(false) }
    val renamed = rememberSaveable { mutableStateOf<String?>(null) }
    val name = rememberSaveable { mutableStateOf("") }
    val removing = rememberSaveable { mutableStateOf<String?>(null) }
    // Built-ins copy the current settings and replace only bands and name, so applying one keeps
    // the current preamp, bass and surround.
    val builtIn = eqPresets.map { (preset, bands) -> settings.copy(bands = bands, preset = preset) }
    // skipPartiallyExpanded opens the sheet fully at once.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = background) {
        eqPresetSheetContent(renamed, name, naming, builtIn, editing, onApply, settings, removing, onClose, custom)
    }
    // The naming dialog serves both new presets and renames. Which one is decided by whether
    // renamed is null.
    if (naming.value) {
        // Validity is checked on the trimmed text. For example, "  Night  " becomes "Night", and
        // it is refused if a saved preset named "night" exists, or if it matches the manual name
        // or a built-in name, ignoring case.
        val trimmed = name.value.trim()
        // Nếu không ngoại trừ chính mẫu đó, đổi tên thành cùng chữ hoa/thường cũng bị hiểu nhầm là trùng tên.
        val valid = trimmed.isNotBlank() && !trimmed.equals("Thủ công", true) && eqPresets.keys.none { it.equals(trimmed, true) } && custom.value.none { it.preset != renamed.value && it.preset.equals(trimmed, true) }
        // Input is cut to 40 characters as typed. Confirm stays disabled while the name is invalid
        // and passes the trimmed name to confirmPreset. Title and button text switch between save
        // and rename wording.
        AlertDialog(onDismissRequest = { naming.value = false }, confirmButton = { TextButton(enabled = valid, onClick = { confirmPreset(renamed, settings, trimmed, prefs, onRenameActive, naming, valid, custom) }) { Text(uiText(if (renamed.value == null) R.string.mp_luu_preset_7979bfd else R.string.mp_doi_ten_mp_bba567b)) } }, dismissButton = { TextButton(onClick = { naming.value = false }) { Text(uiText(R.string.mp_huy_mp_7fcad13)) } }, title = { Text(uiText(if (renamed.value == null) R.string.mp_luu_mau_eq_0a41d18 else R.string.mp_oi_ten_mau_eq_8b7974a)) }, text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(40) }, singleLine = true, label = { Text(uiText(R.string.mp_ten_mp_gin__eq_696d360)) }) })
    }
    // The confirmation dialog shows while a name is pending. Dismissing it clears removing, and
    // confirming hands the name to removePreset.
    removing.value?.let { preset ->
        AlertDialog(onDismissRequest = { removing.value = null }, confirmButton = { TextButton(onClick = { removePreset(prefs, preset, onRenameActive, custom, removing) }) { Text(uiText(R.string.mp_xoa_mp_6f313db)) } }, dismissButton = { TextButton(onClick = { removing.value = null }) { Text(uiText(R.string.mp_huy_mp_7fcad13)) } }, title = { Text(uiText(R.string.mp_xoa_mau_p1_6abaee7, preset)) })
    }
}

/**
 * Accessors that let the non-composable confirmPreset and removePreset update the sheet's state
 * holders.
 */
private fun customPresets(custom: MutableState<List<EqSettings>>) = custom.value

private fun setCustomPresets(custom: MutableState<List<EqSettings>>, list: List<EqSettings>) {
    custom.value = list
}

private fun renamedPreset(renamed: MutableState<String?>) = renamed.value

private fun setNaming(naming: MutableState<Boolean>, open: Boolean) {
    naming.value = open
}

private fun setRemoving(removing: MutableState<String?>, name: String?) {
    removing.value = name
}

// Content of the preset bottom sheet: a header row with the title, edit toggle and close button,
// a new-preset button, a divider, and the list of custom and built-in presets.
@Composable
private fun ColumnScope.eqPresetSheetContent(
    renamed: MutableState<String?>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
    builtIn: List<EqSettings>,
    editing: MutableState<Boolean>,
    onApply: (EqSettings) -> Unit,
    settings: EqSettings,
    removing: MutableState<String?>,
    onClose: () -> Unit,
    custom: MutableState<List<EqSettings>>,
) {
    // The sheet takes 86% of the height. The header stays fixed, and the list fills the remaining
    // weight and scrolls.
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.86f).padding(horizontal = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The edit toggle is disabled while no saved presets exist, because only saved presets get
        // rename and delete buttons.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(uiText(R.string.mp_mau_eq_827bed7), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f)); TextButton(onClick = { editing.value = !editing.value }, enabled = custom.value.isNotEmpty()) { Text(if (editing.value) "Xong" else uiText(R.string.mp_chinh_sua_b59e652)) }; IconButton(onClick = onClose) { eqPresetSheetCloseIcon() } }
        // Clearing renamed marks the dialog as a new save, so confirmPreset stores the current
        // settings under the typed name.
        TextButton(onClick = { renamed.value = null; name.value = ""; naming.value = true }, modifier = Modifier.fillMaxWidth()) { eqPresetSheetNewLabel() }; HorizontalDivider(color = border)
        LazyColumn(modifier = Modifier.weight(1f)) {
            // The count covers built-in and saved presets together.
            item { Text(uiText(R.string.mp_tat_ca_mau_p1_ff02d70, builtIn.size + custom.value.size), color = muted, modifier = Modifier.padding(vertical = 12.dp)) }
            // Saved presets are listed before built-ins. Items are keyed by name, so names must be
            // unique across both lists, and the naming check enforces that for presets saved from
            // this sheet.
            val list = custom.value + builtIn
            items(list, key = { it.preset }) { item -> eqPresetItem(item, onApply, editing, settings, renamed, name, naming, removing) }
        }
    }
}

@Composable
private fun eqPresetSheetCloseIcon() {
    // Close button icon. Its description comes from a string resource.
    Icon(Icons.Rounded.Close, contentDescription = uiText(R.string.mp_ong_mau_eq_5b37677))
}

// Label of the button that opens the naming dialog to save the current settings as a new preset.
@Composable
private fun eqPresetSheetNewLabel() {
    // The icon has no description, because the text beside it carries the label.
    Icon(Icons.Rounded.Add, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(uiText(R.string.mp_luu_cau_hinh_hien_tai_488ee0b))
}

// One preset row: a tap applies it, and the active preset's name takes the accent colour. While
// editing, a saved preset shows rename and delete buttons in place of its curve.
@Composable
private fun eqPresetItem(
    item: EqSettings,
    onApply: (EqSettings) -> Unit,
    editing: MutableState<Boolean>,
    settings: EqSettings,
    renamed: MutableState<String?>,
    name: MutableState<String>,
    naming: MutableState<Boolean>,
    removing: MutableState<String?>,
) {
    // Saved presets are the ones outside eqPresets; a saved name may not reuse a built-in one.
    val saved = item.preset !in eqPresets
    // Tapping anywhere on the row applies the preset, including while editing.
    Row(
        Modifier.fillMaxWidth().clickable { onApply(item) }.padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The active preset is found by name comparison only, so the highlight follows renames
        // reported back through onRenameActive.
        Text(
            item.preset,
            Modifier.weight(1f),
            color = if (item.preset == settings.preset) EqAccent else Color.Unspecified,
            maxLines = 1,
        )
        // Rename and delete appear only in edit mode and only for saved presets.
        if (editing.value && saved) {
            // Renaming starts the naming dialog from the preset's current name.
            IconButton(onClick = { renamed.value = item.preset; name.value = item.preset; naming.value = true }) {
                // The dialog opens pre-filled with the current name. The validity check excludes
                // this preset itself, so the unchanged name stays allowed.
                Icon(Icons.Rounded.Edit, contentDescription = uiText(R.string.mp_oi_ten_p1_1775f62, item.preset))
            }
            // Deletion is not immediate. It sets removing, which opens the confirmation dialog in
            // EqPresetSheet.
            IconButton(onClick = { removing.value = item.preset }) {
                Icon(Icons.Rounded.Delete, contentDescription = uiText(R.string.mp_xoa_p1_f4a00b7, item.preset))
            }
        } else {
            // Outside edit mode, or for built-ins, the row shows a thumbnail of the preset's
            // curve.
            PresetCurve(item.bands)
        }
    }
}

// Draws the band curve over a gain grid, with draggable band handles and the
// frequency and gain labels.
@Composable
private fun EqGraph(
    settings: EqSettings,
    selectedBand: Int,
    onChange: (Int, Float) -> Unit,
    onFinish: () -> Unit
) {
    // The pointerInput block restarts only when enabled changes. rememberUpdatedState lets it call
    // the newest callbacks without restarting mid-gesture.
    val latestOnChange by rememberUpdatedState(onChange)
    val latestOnFinish by rememberUpdatedState(onFinish)
    // The gain label column and the canvas share this height, so SpaceBetween places the five
    // labels level with the five grid lines.
    val graphHeight = 202.dp
    val graphPadding = 8.dp
    // When the equalizer is off, curve and handles are drawn muted, and input is ignored below.
    val accent = if (settings.enabled) EqAccent else muted
    val gridColor = muted.copy(alpha = 0.21f)
    val handleFill = background

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .height(graphHeight)
                .width(30.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // Labels run from top to bottom in the same order as the grid, using a true minus sign
            // for negative values.
            listOf("+12", "+6", "0", "\u22126", "\u221212").forEach { label ->
                Text(label, color = muted, fontSize = 10.sp)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(graphHeight)
                    .pointerInput(settings.enabled) {
                        if (!settings.enabled) return@pointerInput
                        awaitEachGesture {
                            // requireUnconsumed = false lets a press start an edit even if another
                            // handler has already consumed the down event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            val padX = graphPadding.toPx()
                            val usableWidth = size.width - padX * 2f
                            // Padding is subtracted exactly as in the drawing code below, so a
                            // touch maps onto the handle drawn under it.
                            val usableHeight = size.height - padX * 2f
                            // The touched band is the handle column nearest to the press
                            val handleIndex = ((down.position.x - padX) / (usableWidth / 9))
                                .roundToInt()
                                .coerceIn(0, 9)
                            // At density 1, a width of 316 and a height of 202 give padX 8,
                            // usableWidth 300 and usableHeight 186. A press at x 110, y 54.5 gives
                            // (102 / 33.3) rounded to band 3, and 12 - 46.5 * 24 / 186 = 6 dB. The
                            // gain is applied on the press itself.
                            latestOnChange(
                                handleIndex,
                                (12f - (down.position.y - padX) * 24f / usableHeight).coerceIn(-12f, 12f)
                            )
                            // Follows the first pointer until it lifts or no changes arrive. Only
                            // the vertical position changes the gain, so the band chosen at press
                            // stays fixed for the whole drag. Consuming each move keeps the
                            // scrolling column from also scrolling.
                            do {
                                val event = awaitPointerEvent()
                                val change = event.changes.firstOrNull() ?: break
                                if (!change.pressed) break
                                change.consume()
                                latestOnChange(
                                    handleIndex,
                                    (12f - (change.position.y - padX) * 24f / usableHeight).coerceIn(-12f, 12f)
                                )
                            } while (true)
                            // Runs after every gesture, however the loop ended, so the drag is
                            // saved once on release.
                            latestOnFinish()
                        }
                    }
            ) {
                val width = size.width
                val height = size.height
                val padX = graphPadding.toPx()
                val usableWidth = width - padX * 2f
                val usableHeight = height - padX * 2f

                // Five lines at equal steps mark +12, +6, 0, -6 and -12 dB.
                for (level in 0 until 5) {
                    val y = padX + level * usableHeight / 4
                    drawLine(
                        color = gridColor,
                        start = Offset(padX, y),
                        end = Offset(width - padX, y),
                        strokeWidth = 1.dp.toPx()
                    )
                }

                // Bands are spread over nine equal gaps. A gain of 12 maps to the top padding
                // edge, -12 to the bottom, and 0 to the middle.
                val points = settings.bands.mapIndexed { index, gain ->
                    val x = padX + index * usableWidth / 9
                    val y = padX + (12 - gain) * usableHeight / 24
                    Offset(x, y)
                }
                // The fill runs from the bottom under the first band, along the curve, and back
                // down under the last band. first() and last() require at least one band.
                val areaPath = Path().apply {
                    moveTo(points.first().x, height - padX)
                    points.forEach { point -> lineTo(point.x, point.y) }
                    lineTo(points.last().x, height - padX)
                    close()
                }
                // The fill fades from translucent accent at the top to transparent at the bottom.
                drawPath(
                    path = areaPath,
                    brush = Brush.verticalGradient(
                        colors = listOf(accent.copy(alpha = 0.28f), Color.Transparent)
                    )
                )
                // Neighbouring band points are joined with straight segments, unlike the smoothed
                // curve in PresetCurve.
                points.zipWithNext().forEach { (start, end) ->
                    drawLine(accent, start, end, strokeWidth = 2.dp.toPx())
                }
                // The selected band's handle is 1 dp larger. Each handle is filled with the
                // background colour first, so the ring sits on top of the curve.
                points.forEachIndexed { index, point ->
                    val radius = (if (index == selectedBand) 5.dp else 4.dp).toPx()
                    drawCircle(color = handleFill, radius = radius, center = point)
                    drawCircle(color = accent, radius = radius, center = point, style = Stroke(width = 1.5.dp.toPx()))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // One label per frequency, spread edge to edge under the canvas.
                eqFrequencies.forEach { frequency ->
                    Text(
                        freqLabel(frequency),
                        color = muted,
                        fontSize = 9.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

// Adds the angular change, wrapped to [-180, 180), to the value; a 270 degree sweep spans 0..1.
fun rotaryValue(value: Float, previousAngle: Float, angle: Float): Float {
    // Example: a previous angle of 170 and an angle of -170 give (-170 - 170 + 540) % 360 - 180 =
    // 20 degrees rather than -340, so the value rises by 20 / 270 ≈ 0.074. Angles from touchAngle
    // keep the dividend positive before the modulo.
    return (((angle - previousAngle + 540.0f) % 360.0f - 180.0f) / 270.0f + value)
        .coerceIn(0.0f, 1.0f)
}

@Composable
private fun EqEffect(
    label: String,
    value: Float,
    enabled: Boolean,
    modifier: Modifier,
    onFinish: () -> Unit,
    onChange: (Float) -> Unit,
) {
    // When disabled, both the arc and the pointer are drawn muted.
    val accent = if (enabled) EqAccent else muted
    val inactive = muted.copy(alpha = 0.24f)
    // The gesture loop and the semantics action outlive recompositions, so they read value and
    // callbacks through these updated states.
    val latestValue = rememberUpdatedState(value)
    val latestChange = rememberUpdatedState(onChange)
    val latestFinish = rememberUpdatedState(onFinish)
    Column(
        modifier = modifier.padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Canvas(
            Modifier
                .size(76.dp)
                .semantics {
                    contentDescription = label
                    // The knob is exposed to accessibility as a 0..1 progress. A set request is
                    // clamped, applied and saved at once, and reports success. When disabled, the
                    // node is marked disabled instead.
                    progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                    if (enabled) setProgress { requested ->
                        latestChange.value(requested.coerceIn(0f, 1f)); latestFinish.value(); true
                    } else disabled()
                }
                .pointerInput(enabled) {
                    if (!enabled) return@pointerInput
                    // Near the centre, small finger movements swing the angle wildly, so positions
                    // within 8 dp give no angle.
                    val deadZone = 8.dp.toPx()
                    awaitEachGesture {
                        // The default awaitFirstDown ignores presses already consumed elsewhere.
                        val down = awaitFirstDown()
                        var previousAngle = touchAngle(this@pointerInput, deadZone, down.position)
                        // The value is accumulated locally from the value at press, so each step
                        // builds on the last even before recomposition delivers the new value.
                        var current = latestValue.value
                        while (true) {
                            // Only the pointer that started the gesture is tracked. The gesture
                            // ends when it lifts or stops appearing in events.
                            val pointer = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            if (!pointer.pressed) break
                            val angle = touchAngle(this@pointerInput, deadZone, pointer.position)
                            // A step is taken only when both angles are known. previousAngle is
                            // still updated on every event, so leaving the dead zone restarts from
                            // the new angle without a jump.
                            if (previousAngle != null && angle != null) {
                                current = rotaryValue(current, previousAngle, angle)
                                latestChange.value(current)
                                pointer.consume()
                            }
                            previousAngle = angle
                        }
                        // Runs once per gesture after release, which saves the knob's final value.
                        latestFinish.value()
                    }
                },
        ) {
            // Compose measures arc angles clockwise from the positive x axis, so starting at 135
            // and sweeping 270 degrees leaves the opening at the bottom. The inset keeps the
            // stroke inside the canvas.
            val s = 270f; val stroke = 4.dp.toPx(); val inset = 5.dp.toPx(); val dim = size.minDimension - inset * 2
            drawArc(inactive, 135f, s, false, Offset(inset, inset), Size(dim, dim), style = Stroke(stroke))
            drawArc(accent, 135f, s * value, false, Offset(inset, inset), Size(dim, dim), style = Stroke(stroke))
            // The pointer angle matches the end of the value arc. For example, 0.5 gives 270
            // degrees, which points straight up in y-down coordinates.
            val a = (135 + 270 * value) * PI / 180
            // The pointer reaches 27% of the smaller side out from the centre.
            val p = size.minDimension * 0.27f; val c = center
            drawLine(
                accent,
                c,
                c + Offset((cos(a) * p).toFloat(), (sin(a) * p).toFloat()),
                strokeWidth = 2.dp.toPx(),
            )
            drawCircle(accent, radius = 3.dp.toPx())
        }
        // The label shows the value as a percentage. For example, 0.375 reads 38%.
        Text(
            "$label · ${(value * 100).roundToInt()}%",
            modifier = Modifier.padding(top = 5.dp),
            fontSize = 11.sp,
            maxLines = 1,
        )
    }
}

// Angle in degrees of the pointer around the centre of the area, or null inside the dead zone.
private fun touchAngle(scope: PointerInputScope, deadZone: Float, position: Offset): Float? {
    // The angle is measured around the centre of the pointer area. atan2 in y-down coordinates
    // makes 90 degrees point straight down, with results in -180..180.
    val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
    val vector = position - center
    if (vector.getDistance() < deadZone) return null
    return (atan2(vector.y, vector.x) * 180 / PI).toFloat()
}

/**
 * Locale.ROOT keeps a dot as the decimal separator, and + forces a sign. 0 gives "+0.0 dB" and
 * -4.5 gives "-4.5 dB".
 */
private fun signedDb(level: Float): String = String.format(Locale.ROOT, "%+.1f dB", level)

/**
 * Integer division gives 1000 → "1k" and 16000 → "16k". Values below 1000, such as 125, print as
 * is.
 */
private fun freqLabel(hz: Int): String = if (hz >= 1000) "${hz / 1000}k" else hz.toString()

// Slider for a single equalizer value: labelled for accessibility, with a small
// round thumb that takes the accent colour when enabled and the muted one otherwise.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EqSlider(
    label: String,
    value: Float,
    enabled: Boolean,
    range: ClosedFloatingPointRange<Float>,
    onFinish: () -> Unit,
    onChange: (Float) -> Unit,
) {
    // The interaction source is remembered so it persists across recompositions of the slider.
    val interactionSource = remember { MutableInteractionSource() }
    // onValueChange fires on each movement, and onValueChangeFinished fires once at the end, which
    // is where callers save. The thumb is replaced by a 16 dp dot.
    Slider(
        value = value,
        onValueChange = onChange,
        onValueChangeFinished = onFinish,
        valueRange = range,
        enabled = enabled,
        modifier = Modifier.semantics { contentDescription = label },
        interactionSource = interactionSource,
        thumb = {
            Box(
                Modifier
                    .size(16.dp)
                    .background(if (enabled) EqAccent else muted, CircleShape),
            )
        },
        colors = SliderDefaults.colors(activeTrackColor = EqAccent),
    )
}

/**
 * A Save button that runs confirmPreset with the given label. It is disabled unless valid is true,
 * and confirmPreset checks valid again.
 */
@Composable
private fun eqPresetSaveButton(
    label: String,
    valid: Boolean,
    naming: MutableState<Boolean>,
    renamed: MutableState<String?>,
    custom: MutableState<List<EqSettings>>,
    prefs: SharedPreferences,
    settings: EqSettings,
    onRenameActive: (String, String?) -> Unit,
) {
    TextButton(
        onClick = remember(label, prefs, settings, onRenameActive, renamed, naming) {
            { confirmPreset(renamed, settings, label, prefs, onRenameActive, naming, valid, custom) }
        },
        enabled = valid,
        content = { Text("Save") },
    )
}

// Saves the current settings under label, or, while renaming, moves the old preset's stored values
// to label. Does nothing for a name the dialog refused.
private fun confirmPreset(
    renamed: MutableState<String?>,
    settings: EqSettings,
    label: String,
    prefs: SharedPreferences,
    onRenameActive: (String, String?) -> Unit,
    naming: MutableState<Boolean>,
    valid: Boolean,
    custom: MutableState<List<EqSettings>>,
) {
    // A refused name returns before anything is written, so preferences, list and dialog stay
    // unchanged.
    if (!valid) return
    // A non-null old name means this call is a rename.
    val oldName = renamedPreset(renamed)
    // A rename copies the stored values of the old preset. A new save, or a rename whose old entry
    // is not in the list, uses the current settings.
    val prior = customPresets(custom).firstOrNull { it.preset == oldName }
        ?: settings
    // Only the name changes. Bands, preamp, bass and surround come from the chosen source.
    val saved = prior.copy(preset = label)

    // This is the same shape EqPresetSheet parses: the name is the preferences key, not a JSON
    // field.
    val json = JSONObject()
        .put("bands", JSONArray(saved.bands))
        .put("preamp", saved.preamp)
        .put("bass", saved.bass)
        .put("surround", saved.surround)

    // If renaming, drop the old key so we don't leave an orphan entry.
    prefs.edit()
        .apply {
            // Renaming to the same name skips removal, and the putString below overwrites the
            // entry in place.
            if (oldName != null && oldName != label) remove(oldName)
        }
        .putString(label, json.toString())
        .apply()

    // The in-memory list is kept in step with preferences: the old entry is dropped, the new one
    // added, and the list sorted by name. A new save filters nothing, because no preset name is
    // null.
    setCustomPresets(
        custom,
        (customPresets(custom).filter { it.preset != oldName } + saved)
            .sortedBy { it.preset },
    )
    // Only renames are reported. The screen then updates its active preset name if it was the old
    // one.
    if (oldName != null) onRenameActive(oldName, label)
    // Closing the dialog is the last step, after storage and list are updated.
    setNaming(naming, false)
}

/**
 * Deletes a saved preset from preferences and the list, reports it with a null new name, and
 * closes the confirmation dialog.
 */
private fun removePreset(
    prefs: SharedPreferences,
    name: String,
    onRenameActive: (String, String?) -> Unit,
    custom: MutableState<List<EqSettings>>,
    removing: MutableState<String?>,
) {
    // apply() writes asynchronously. The in-memory list is updated right away, so the sheet does
    // not wait for the write.
    prefs.edit().remove(name).apply()
    setCustomPresets(
        custom,
        customPresets(
            custom
        ).filter { it.preset != name }
    )
    // A null new name reports the preset as removed.
    onRenameActive(name, null)
    // Clearing the pending name hides the confirmation dialog.
    setRemoving(
        removing,
        null
    )
}

/**
 * A 56 by 24 dp thumbnail of a band curve, used on the preset button and in preset rows.
 */
@Composable
fun PresetCurve(bands: List<Float>) {
    val zeroLine = muted.copy(alpha = 0.22f)
    val accent = EqAccent
    Canvas(
        Modifier.size(56.dp, 24.dp),
        onDraw = remember(bands, accent, zeroLine) {
            {
                // The middle line is 0 dB. Gains of ±12 reach the top and bottom edges.
                val mid = size.height / 2f
                drawLine(zeroLine, Offset(0f, mid), Offset(size.width, mid))

                val last = bands.lastIndex
                // Bands are spaced by lastIndex, so this needs at least two bands. With ten bands,
                // x = width * i / 9. At a height of 24, a gain of 6 gives y = 12 - 6 = 6.
                val pts = bands.mapIndexed { i, gain ->
                    val x = size.width * i / last
                    val y = mid - gain * mid / 12f
                    Offset(x, y)
                }
                val path = Path().apply {
                    moveTo(pts.first().x, pts.first().y)
                    // Each segment is a cubic whose control points both sit at the horizontal
                    // midpoint, one at each end's height. This makes a smooth S between bands that
                    // is flat at every band point.
                    pts.zipWithNext().forEach { (a, b) ->
                        val midX = (a.x + b.x) / 2f
                        cubicTo(midX, a.y, midX, b.y, b.x, b.y)
                    }
                }
                // Only the stroke is drawn. The thumbnail has no fill, unlike the main graph.
                drawPath(path, accent, style = Stroke(width = 1.8.dp.toPx()))
            }
        },
    )
}
