package com.pelnotra.local

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.MusicOff
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.VolumeOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.collections.listOf

// Body of the sleep timer sheet: the fade and finish-track switches, the "after current track"
// option, the timer durations, and the cancel button shown while a schedule is active.
@Composable private fun SleepTimerSheetContent(
    itemColors: ListItemColors,
    prefs: SharedPreferences,
    canFinishCurrentTrack: Boolean,
    active: State<SleepSchedule?>,
    fade: MutableState<Boolean>,
    finishTrack: MutableState<Boolean>,
    onClose: () -> Unit
) {
    // The content is taller than some screens, so the column scrolls. Padding after verticalScroll
    // insets the scrolled content.
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 3.dp)) {
            Text(
                uiText(R.string.mp_hen_gio_tat_nhac_715ffe2),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(8.dp))
            Text(
                uiText(R.string.mp_chon_thoi_iem_musicplayer_tu_dung_phat_160b94a),
                color = muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        ListItem(
            headlineContent = { Text(uiText(R.string.mp_giam_am_dan_af8ca8c)) },
            supportingContent = { Text(uiText(R.string.mp_lam_nho_am_luong_v51s6)) },
            leadingContent = { Icon(Icons.Rounded.VolumeOff, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = {
                Switch(
                    fade.value,
                    onCheckedChange = { onFadeChanged(prefs, fade, it) },
                    modifier = Modifier.semantics { contentDescription = uiText(R.string.mp_giam_am_dan_af8ca8c) }
                )
            },
            colors = itemColors
        )
        ListItem(
            headlineContent = { Text(uiText(R.string.mp_phat_het_bai_cuoi_2d4dcc2)) },
            supportingContent = { Text(uiText(R.string.mp_giu_nhac_hoan_thanh_truoc_khi_dung_32jvt)) },
            leadingContent = { Icon(Icons.Rounded.Timer, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            trailingContent = {
                Switch(
                    finishTrack.value,
                    onCheckedChange = { onFinishTrackChanged(prefs, finishTrack, it) },
                    modifier = Modifier.semantics { contentDescription = uiText(R.string.mp_phat_het_bai_cuoi_2d4dcc2) }
                )
            },
            colors = itemColors
        )
        HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = border)
        // This row stays visible but ignores clicks when canFinishCurrentTrack is false. The text
        // and icon switch to the muted colour so the disabled state shows.
        ListItem(
            headlineContent = {
                Text(
                    uiText(R.string.mp_het_bai_hat_hien_tai_bbc66e5),
                    color = if (canFinishCurrentTrack) ink else muted
                )
            },
            modifier = Modifier.clickable(
                enabled = canFinishCurrentTrack,
                onClick = {
                    SleepTimer.afterCurrentTrack()
                    onClose()
                }
            ),
            leadingContent = {
                Icon(
                    Icons.Rounded.MusicOff,
                    contentDescription = null,
                    tint = if (canFinishCurrentTrack) gold else muted
                )
            },
            colors = itemColors
        )
        // Fixed durations in minutes. Each row hands its own value to onMinutesSelected, for
        // example 120 for the last row. It also passes the fade and finishTrack states, so the
        // switch positions at tap time go with the choice.
        listOf(15, 30, 45, 60, 120).forEach {
            ListItem(
                headlineContent = { Text(uiText(R.string.mp_p1_phut_2fe3fea, it)) },
                modifier = Modifier.clickable(
                    onClick = { onMinutesSelected(it, onClose, fade, finishTrack) }
                ),
                leadingContent = { Icon(Icons.Rounded.Bedtime, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
                colors = itemColors
            )
        }
        // Reading active.value here makes the sheet recompose when the schedule starts or ends, so
        // the cancel button appears only while a schedule is set.
        if (active.value != null) {
            HorizontalDivider(Modifier.padding(horizontal = 12.dp), color = border)
            // Cancel first, then close, so the sheet never closes with the schedule still running.
            TextButton(
                onClick = { SleepTimer.cancel(); onClose() },
                modifier = Modifier.align(Alignment.End)
            ) { Text(uiText(R.string.mp_huy_5oe8h)) }
        }
    }
}
