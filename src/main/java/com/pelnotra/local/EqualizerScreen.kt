package com.pelnotra.local

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// Accent used by the equalizer; the midnight skin gets its own fixed colour.
private val EqAccent: Color
    @Composable get() = if (LocalAppSkin.current == AppSkin.MIDNIGHT) Color(0xFFB0ED67) else accent

@Composable
fun EqualizerScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val settings by AudioEffects.settings.collectAsState()
    var presetsOpen by remember { mutableStateOf(false) }
    // Index into eqFrequencies and settings.bands, so it must stay below the band count; the
    // screen opens on band 5.
    var selectedBand by remember { mutableIntStateOf(5) }
    // Wraps the close so settings are saved before the screen is left; BackHandler makes the
    // system back gesture take the same path.
    val close = remember(context, onClose) { { persist(); onClose() } }
    BackHandler(onBack = close)
    Column(Modifier.fillMaxSize().background(background).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = remember(context, onClose) { { persist(); onClose() } }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = uiText(R.string.mp_dong_42ec9cc)) }
            Text(uiText(R.string.mp_hieu_ung_am_thanh_295138b), style = MaterialTheme.typography.headlineSmall)
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(shape = RoundedCornerShape(18.dp), color = panel) {
            Column(Modifier.fillMaxWidth().padding(12.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("EQUALIZER", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    // Reset builds a fresh EqSettings and carries over only the enabled flag, so
                    // bands, preamp and preset return to their defaults.
                    TextButton(onClick = remember(context) { { update { EqSettings(enabled = it.enabled) }; persist() } }) { Text(uiText(R.string.mp_lam_lai_295230d)) }
                    Switch(settings.enabled, remember(context) { { value -> update { it.copy(enabled = value) }; persist() } }, colors = SwitchDefaults.colors(checkedTrackColor = EqAccent, checkedThumbColor = background))
                }
                FilledTonalButton({ presetsOpen = true }, Modifier.fillMaxWidth()) {
                    Text(uiText(R.string.mp_cai_san_p1_8d10a55, settings.preset), Modifier.weight(1f))
                    PresetCurve(settings.bands)
                    Spacer(Modifier.width(10.dp))
                    Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null)
                }
                EqGraph(
                    settings,
                    selectedBand,
                    ::changeBand,
                    ::persist,
                )
                Text(
                    "${freqLabel(eqFrequencies[selectedBand])} Hz  ·  ${signedDb(settings.bands[selectedBand])}",
                    color = EqAccent,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The band slider updates settings on every move and saves through persist when
                // the drag ends.
                EqSlider(
                    uiText(R.string.mp_muc_cua_dai_ang_chon_f963bec),
                    settings.bands[selectedBand],
                    settings.enabled,
                    -12f..12f,
                    ::persist,
                    remember { { changeBand(selectedBand, it) } },
                )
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
        Surface(shape = RoundedCornerShape(18.dp), color = panel) { EqualizerPanel(context, settings) }
        }
    }
    // Placed outside the Column so the sheet is composed over the whole screen, not inside the
    // scrolling list.
    if (presetsOpen) EqPresetSheet(
        settings,
        remember { { presetsOpen = false } },
        remember(context) { { preset -> update { preset.copy(enabled = true) }; persist(); presetsOpen = false } },
        remember(settings, context) { { old, current -> if (settings.preset == old) { update { it.copy(preset = current ?: "Thủ công") }; persist() } } },
    )
}
