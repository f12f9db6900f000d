/*
 * Builds the Compose panels for a video player: a speed bottom sheet, a bookmark list overlay, a
 * step-through tips overlay and a full-screen settings page. Only the speed sheet and the settings
 * page persist anything, and both write to the SharedPreferences they are given. The speed sheet
 * also pushes a new speed to the MediaController when its id is the item now playing. The bookmark
 * and tips panels keep no stored state and report every action through callbacks. The settings
 * page caches stored values in remember blocks keyed by revision, so it shows new values only
 * after the caller passes a new revision in response to changed().
 */
package com.pelnotra.local

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.ScreenRotation
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import androidx.media3.session.MediaController
import java.util.Locale
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Edits the playback speed either for the item named by id or as the global default, clamped to
 * 0.25×–8×. Each change is written to preferences at once, with no separate confirm step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun VideoSpeedSheet(
    player: MediaController,
    settings: SharedPreferences,
    id: String,
    close: () -> Unit,
) {
    // False means edits apply to this id only. Keying on id resets the mode to "this item"
    // whenever the sheet is shown for a different item.
    var all by remember(id) { mutableStateOf(false) }
    // Seeded from the stored lookup for id and re-seeded when id changes. Afterwards it is changed
    // only by the segmented buttons and by applySpeed.
    var speed by remember(id) { mutableFloatStateOf(settings.videoSpeed(id)) }
    fun applySpeed(value: Float) {
        // Rounds to hundredths before clamping, so stepping and slider input cannot build up float
        // drift. For example, 1.2345 becomes 123.45, rounds to 123 and is stored as 1.23, while
        // 9.0 is clamped to 8.0.
        speed = ((value * 100).roundToInt() / 100f).coerceIn(0.25f, 8f)
        settings.edit {
            // In "all" mode, the new default is written and every "speed:"-prefixed key is removed
            // in the same edit. Existing per-item overrides are therefore dropped rather than left
            // to shadow the default.
            if (all) {
                putFloat("default_speed", speed)
                settings.all.keys
                    .filter { it.startsWith("speed:") }
                    .forEach { remove(it) }
            } else {
                // Per-item speeds live under "speed:" plus the id, which is the prefix the "all"
                // branch clears.
                putFloat("speed:$id", speed)
            }
        }
        // The player is updated only when the sheet's id matches the current media item. Otherwise
        // the speed is only stored.
        if (player.currentMediaItem?.mediaId == id) player.setPlaybackSpeed(speed)
    }
    ModalBottomSheet(onDismissRequest = close, containerColor = background) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(uiText(R.string.video_speed), style = MaterialTheme.typography.headlineSmall)
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Index 0 is "this item" and index 1 is "all". Switching modes only reloads the
                // displayed speed, asking for the default when the id is null, and writes nothing
                // until the speed is changed.
                listOf(R.string.video_speed_this, R.string.video_speed_all).forEachIndexed { index, label ->
                    SegmentedButton(
                        selected = all == (index == 1),
                        onClick = {
                            all = index == 1
                            speed = settings.videoSpeed(if (all) null else id)
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, 2),
                        label = { Text(uiText(label)) },
                    )
                }
            }
            Text(
                uiText(if (all) R.string.video_speed_all_summary else R.string.video_speed_this_summary),
                Modifier.fillMaxWidth(),
                color = muted,
                textAlign = TextAlign.Center,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Steps by 0.05 and is disabled at the lower bound. applySpeed's rounding turns
                // 1.0 − 0.05 into exactly 0.95.
                FilledTonalIconButton(onClick = { applySpeed(speed - 0.05f) }, enabled = speed > 0.25f) {
                    Icon(Icons.Rounded.Remove, null)
                }
                // Locale.ROOT keeps a period as the decimal separator whatever the device locale.
                Text(
                    String.format(Locale.ROOT, "%.2f×", speed),
                    color = accent,
                    style = MaterialTheme.typography.headlineMedium,
                )
                FilledTonalIconButton(onClick = { applySpeed(speed + 0.05f) }, enabled = speed < 8f) {
                    Icon(Icons.Rounded.Add, null)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("0.25×")
                // The slider runs in log space so each doubling takes equal travel. The range ln
                // 0.25 ≈ −1.386 to ln 8 ≈ 2.079 puts 1× (ln 1 = 0) at about 40% of the track.
                // Every drag event goes through applySpeed, so each one writes preferences.
                Slider(
                    ln(speed),
                    { applySpeed(exp(it)) },
                    Modifier.weight(1f),
                    valueRange = ln(0.25f)..ln(8f),
                )
                Text("8.00×")
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // A chip shows as selected only on exact equality. This holds for speeds set
                // through applySpeed, since, for example, 0.8 × 100 rounds to 80 and gives back
                // 0.8. Labels use Float.toString, so 1f shows as "1.0".
                listOf(0.8f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                    FilterChip(selected = value == speed, onClick = { applySpeed(value) }, label = { Text(value.toString()) })
                }
            }
        }
    }
}

/**
 * Lists bookmark positions in milliseconds, which the caller owns. The panel only renders them and
 * forwards add, remove, jump and close.
 */
@Composable
internal fun VideoBookmarkPanel(
    positions: List<Long>,
    canAdd: Boolean,
    add: () -> Unit,
    remove: (Long) -> Unit,
    jump: (Long) -> Unit,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Width is capped at 480dp, and only the bottom corners are rounded.
    Column(
        modifier
            .widthIn(max = 480.dp)
            .fillMaxWidth()
            .background(
                background.copy(alpha = 0.96f),
                RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp),
            ),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VideoButton(Icons.Rounded.Close, uiText(R.string.mp_ong_d2b73ab)) { close() }
            Text(
                uiText(R.string.video_bookmark),
                Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            // The save button is enabled or disabled by canAdd.
            VideoButton(Icons.Rounded.BookmarkAdd, uiText(R.string.video_bookmark_save), canAdd, add)
        }
        HorizontalDivider()
        // The empty message appears above the LazyColumn, which is still composed but has no rows.
        if (positions.isEmpty()) {
            Text(
                uiText(R.string.video_bookmarks_empty),
                Modifier.padding(20.dp),
                color = muted,
            )
        }
        // The list stops growing at 170dp and scrolls after that.
        LazyColumn(Modifier.heightIn(max = 170.dp)) {
            // Each position is its own key, so the list must not contain duplicates; Compose
            // rejects repeated keys in a lazy list.
            items(positions, key = { it }) { position ->
                var menu by remember { mutableStateOf(false) }
                // Integer division truncates to whole seconds. For example, 3,725,400 ms becomes
                // 3725 s, shown as 1:02:05, with hours not wrapped.
                val seconds = position / 1000
                ListItem(
                    headlineContent = {
                        Text(String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
                    },
                    modifier = Modifier.clickable { jump(position) },
                    trailingContent = {
                        Box {
                            // Each row keeps its own menu flag, so opening one row's menu does not
                            // affect the others.
                            IconButton({ menu = true }) { Icon(Icons.Rounded.MoreVert, null) }
                            DropdownMenu(menu, { menu = false }) {
                                // The only entry is an icon with no text. It closes the menu
                                // before asking the caller to remove the position.
                                DropdownMenuItem(
                                    text = { Icon(Icons.Rounded.Delete, null) },
                                    onClick = {
                                        menu = false
                                        remove(position)
                                    },
                                )
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Walks through five tips one at a time, starting from an intro screen, and closes after the last
 * tip.
 */
@Composable
internal fun VideoTips(close: () -> Unit, modifier: Modifier = Modifier) {
    // −1 selects the intro screen. getOrNull then returns null, so the intro title and text are
    // used as fallbacks.
    var tipIndex by remember { mutableIntStateOf(-1) }
    // Each Triple holds an icon, a title and the tip text. List order sets the order of the Next
    // button.
    val items = listOf(
        Triple(Icons.Rounded.Subtitles, R.string.video_subtitles, R.string.video_tip_tracks),
        Triple(Icons.Rounded.ScreenRotation, R.string.mp_oi_huong_man_hinh_362f6be, R.string.video_tip_rotate),
        Triple(Icons.Rounded.PlayArrow, R.string.mp_phat_fea21a8, R.string.video_tip_play),
        Triple(Icons.Rounded.FitScreen, R.string.video_size_title, R.string.video_tip_size),
        Triple(Icons.Rounded.MoreHoriz, R.string.mp_tuy_chon_video_a04856b, R.string.video_tip_menu),
    )
    val item = items.getOrNull(tipIndex)
    Column(
        modifier
            .background(Color.Black.copy(alpha = 0.8f))
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            VideoButton(Icons.Rounded.Close, uiText(R.string.mp_ong_d2b73ab)) { close() }
            Text(uiText(R.string.video_tips), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(8.dp))
        Text(uiText(item?.second ?: R.string.video_controls), textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineSmall)
        Text(
            uiText(item?.third ?: R.string.video_tip_start),
            color = Color.White.copy(alpha = 0.8f),
            textAlign = TextAlign.Center,
        )
        // Next moves from −1 to 0 and onward; at the last index the same button closes the
        // overlay, and its label switches to match.
        Button(onClick = { if (tipIndex == items.lastIndex) close() else tipIndex++ }) {
            Text(uiText(if (tipIndex == items.lastIndex) R.string.mp_ong_d2b73ab else R.string.video_tip_next))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // The icon row jumps straight to any tip and highlights the current one in the accent
            // colour. The intro has no icon.
            items.forEachIndexed { index, tip ->
                FilledTonalIconButton(
                    onClick = { tipIndex = index },
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = if (index == tipIndex) accent else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (index == tipIndex) background else Color.White,
                    ),
                ) {
                    Icon(tip.first, uiText(tip.second))
                }
            }
        }
    }
}

/**
 * Settings page of boolean toggles and multi-value choices. Every edit is written to preferences
 * straight away, followed by changed().
 */
@Composable
internal fun VideoControlSettings(
    settings: SharedPreferences,
    revision: Int,
    changed: () -> Unit,
    close: () -> Unit,
) {
    // Holds the choice whose picker dialog is open; null means no dialog.
    var choice by remember { mutableStateOf<VideoChoice?>(null) }

    // Caches the stored flag until revision changes, so a tap writes the new value and calls
    // changed() but shows the new state only after the caller bumps revision. The key's name
    // doubles as the preference key.
    @Composable
    fun Toggle(key: VideoToggle) {
        val enabled = remember(revision, key) { settings.enabled(key) }
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(
                    value = enabled,
                    role = Role.Checkbox,
                    onValueChange = {
                        settings.edit { putBoolean(key.name, it) }
                        changed()
                    },
                ).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).padding(end = 12.dp)) {
                Text(uiText(key.label))
                Text(uiText(key.summary), color = muted, style = MaterialTheme.typography.bodySmall)
            }
            // With a null callback the checkbox only displays the state, and the whole row's
            // toggleable handles the tap as a single target.
            Checkbox(checked = enabled, onCheckedChange = null)
        }
    }

    // An inactive choice is dimmed and cannot be tapped, but still shows its stored value.
    @Composable
    fun Choice(key: VideoChoice, active: Boolean) {
        val value = remember(revision, key) { key.read(settings) }
        ListItem(
            headlineContent = { Text(uiText(key.label), color = if (active) Color.Unspecified else muted) },
            modifier = Modifier.clickable(enabled = active) { choice = key },
            supportingContent = { Text(key.display(value), color = muted) },
        )
    }

    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            VideoButton(Icons.Rounded.Close, uiText(R.string.mp_ong_d2b73ab)) { close() }
            Text(uiText(R.string.video_controls), Modifier.padding(start = 8.dp), style = MaterialTheme.typography.titleLarge)
        }
        HorizontalDivider()
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 20.dp)) {
            Toggle(VideoToggle.BOOST)
            Toggle(VideoToggle.SAVE_DELAY)
            Choice(VideoChoice.RESUME, true)
            VideoSettingsHeading(R.string.video_gesture_settings)
            Toggle(VideoToggle.VOLUME)
            Toggle(VideoToggle.BRIGHTNESS)
            Toggle(VideoToggle.SAVE_LIGHT)
            Toggle(VideoToggle.SWIPE)
            Toggle(VideoToggle.PINCH)
            Toggle(VideoToggle.DOUBLE_SEEK)
            // Dependent choices are gated on the live stored flag, read again at each
            // recomposition rather than remembered.
            Choice(VideoChoice.DOUBLE, settings.enabled(VideoToggle.DOUBLE_SEEK))
            Toggle(VideoToggle.DOUBLE_PLAY)
            Toggle(VideoToggle.CAPTURE)
            Toggle(VideoToggle.HOLD)
            Choice(VideoChoice.FAST, settings.enabled(VideoToggle.HOLD))
            VideoSettingsHeading(R.string.video_controls)
            Toggle(VideoToggle.SEEK_BUTTONS)
            Choice(VideoChoice.SEEK, settings.enabled(VideoToggle.SEEK_BUTTONS))
            Choice(VideoChoice.LONG_SEEK, settings.enabled(VideoToggle.SEEK_BUTTONS))
            Choice(VideoChoice.HIDE, true)
            Toggle(VideoToggle.TRANSITION)
            Toggle(VideoToggle.SENSOR)
        }
    }

    // Picking an option stores the Int under the choice's name, calls changed(), and closes the
    // dialog in one tap. The confirm button only closes it.
    choice?.let { selected ->
        AlertDialog(
            onDismissRequest = { choice = null },
            confirmButton = { TextButton({ choice = null }) { Text(uiText(R.string.mp_ong_d2b73ab)) } },
            title = { Text(uiText(selected.label)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    selected.values.forEach { value ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    settings.edit { putInt(selected.name, value) }
                                    changed()
                                    choice = null
                                },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Reads the stored value directly each time it is composed, so the
                            // mark follows preferences rather than the revision-keyed cache.
                            RadioButton(
                                selected.read(settings) == value,
                                null,
                                Modifier.padding(12.dp),
                            )
                            Text(selected.display(value))
                        }
                    }
                }
            },
        )
    }
}

/**
 * Draws a section break: a divider, then an accent-coloured title.
 */
@Composable
private fun VideoSettingsHeading(label: Int) {
    HorizontalDivider(Modifier.padding(top = 8.dp))
    Text(
        uiText(label),
        Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
        color = accent,
        style = MaterialTheme.typography.titleMedium,
    )
}
