package com.pelnotra.local

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

// Declared elsewhere in EqualizerScreen and used here:
//   @Composable fun getEqAccent(): Color
//   private fun customPresets(customDelegate: MutableState<List<EqSettings>>): List<EqSettings>
//   private fun setCustomPresets(customDelegate: MutableState<List<EqSettings>>, list: List<EqSettings>)
//   fun setNaming(namingDelegate: MutableState<Boolean>, naming: Boolean)
//   private fun renamedPreset(renamedDelegate: MutableState<String?>): String?
//   fun setRemoving(removingDelegate: MutableState<String?>, name: String?)

@Composable
private fun eqPresetSaveButton(
    label: String,
    valid: Boolean,
    namingDelegate: MutableState<Boolean>,
    renamedDelegate: MutableState<String?>,
    customDelegate: MutableState<List<EqSettings>>,
    prefs: SharedPreferences,
    settings: EqSettings,
    onRenameActive: (String, String?) -> Unit,
) {
    TextButton(
        onClick = remember(label, prefs, settings, onRenameActive, renamedDelegate, namingDelegate) {
            {
                val oldName = renamedPreset(renamedDelegate)
                // When renaming, keep the stored values of the old preset. Otherwise, or if no
                // preset has that name, save the current settings.
                val prior = customPresets(customDelegate).firstOrNull { it.preset == oldName }
                    ?: settings
                val renamed = prior.copy(preset = label)

                // The preset name is the preferences key, so it is not stored in the JSON itself.
                val json = JSONObject()
                    .put("bands", JSONArray(renamed.bands))
                    .put("preamp", renamed.preamp)
                    .put("bass", renamed.bass)
                    .put("surround", renamed.surround)

                // If renaming, drop the old key so we don't leave an orphan entry.
                prefs.edit()
                    .apply {
                        // Skip this when the name is unchanged, because putString below overwrites
                        // the same key.
                        if (oldName != null && oldName != label) remove(oldName)
                    }
                    .putString(label, json.toString())
                    .apply()

                // The list is kept sorted by name. Any entry under oldName is replaced by the
                // saved one.
                setCustomPresets(
                    customDelegate,
                    (customPresets(customDelegate).filter { it.preset != oldName } + renamed)
                        .sortedBy { it.preset },
                )
                if (oldName != null) onRenameActive(oldName, label)
                setNaming(namingDelegate, false)
            }
        },
        enabled = valid,
        content = { Text("Save") },
    )
}

private fun eqPresetRemoveAction(
    prefs: SharedPreferences,
    name: String,
    onRenameActive: (String, String?) -> Unit,
    customDelegate: MutableState<List<EqSettings>>,
    removingDelegate: MutableState<String?>,
) {
    prefs.edit().remove(name).apply()
    setCustomPresets(
        customDelegate,
        customPresets(
            customDelegate
        ).filter { it.preset != name }
    )
    // A null new name reports the preset as removed.
    onRenameActive(name, null)
    setRemoving(
        removingDelegate,
        null
    )
}

@Composable
fun PresetCurve(bands: List<Float>) {
    val zeroLine = muted.copy(alpha = 0.22f)
    val accent = getEqAccent()
    Canvas(
        Modifier.size(56.dp, 24.dp),
        onDraw = remember(bands, accent, zeroLine) {
            {
                val mid = size.height / 2f
                drawLine(zeroLine, Offset(0f, mid), Offset(size.width, mid))

                // This needs at least two bands: first() throws on an empty list, and a single
                // band makes last zero.
                val last = bands.lastIndex
                val pts = bands.mapIndexed { i, gain ->
                    val x = size.width * i / last
                    // ±12 dB reaches the top or bottom edge. For example, +6 sits halfway between
                    // the zero line and the top.
                    val y = mid - gain * mid / 12f
                    Offset(x, y)
                }
                val path = Path().apply {
                    moveTo(pts.first().x, pts.first().y)
                    pts.zipWithNext().forEach { (a, b) ->
                        val midX = (a.x + b.x) / 2f
                        // Both control points share the midpoint x, so the curve is flat at every
                        // band point and never overshoots vertically between neighbours.
                        cubicTo(midX, a.y, midX, b.y, b.x, b.y)
                    }
                }
                drawPath(path, accent, style = Stroke(width = 1.8.dp.toPx()))
            }
        },
    )
}
