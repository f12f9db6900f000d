package com.pelnotra.local

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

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
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.86f).padding(horizontal = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The edit toggle is enabled only while at least one custom preset exists.
        Row(verticalAlignment = Alignment.CenterVertically) { Text(uiText(R.string.mp_mau_eq_827bed7), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f)); TextButton(onClick = { editing.value = !editing.value }, enabled = custom.value.isNotEmpty()) { Text(if (editing.value) "Xong" else uiText(R.string.mp_chinh_sua_b59e652)) }; IconButton(onClick = onClose) { eqPresetSheetCloseIcon() } }
        // Clearing renamed marks the naming dialog as creating a new preset rather than renaming
        // one, and the empty name starts it blank.
        TextButton(onClick = { renamed.value = null; name.value = ""; naming.value = true }, modifier = Modifier.fillMaxWidth()) { eqPresetSheetNewLabel() }; HorizontalDivider(color = border)
        // weight(1f) gives the list the height left under the header rows, so only the list
        // scrolls.
        LazyColumn(modifier = Modifier.weight(1f)) {
            item { Text(uiText(R.string.mp_tat_ca_mau_p1_ff02d70, builtIn.size + custom.value.size), color = muted, modifier = Modifier.padding(vertical = 12.dp)) }
            // Custom presets are listed before built-in ones.
            val list = custom.value + builtIn
            // Each preset value becomes a LazyColumn key, so it must be unique across custom and
            // built-in presets together; a custom preset sharing a built-in's preset value gives a
            // duplicate key, which Compose rejects.
            items(list, key = { it.preset }) { item -> eqPresetItem(item, onApply, editing, settings, renamed, name, naming, removing) }
        }
    }
}
