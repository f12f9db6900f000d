package com.pelnotra.local

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun PlayerDetailsContent(
    format: String, credit: ArtworkCredit?, uriHandler: UriHandler,
    title: String, artist: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column {
            Text(
                title,
                style = trackTitleStyle(),
                fontWeight = FontWeight.SemiBold,
            )
            if (artist.isNotBlank()) Text(
                artist,
                style = trackSubtitleStyle(),
            )
        }
        // Blank entries are dropped before joining, so a blank format gives the label alone
        // instead of ending in a dangling " · ".
        val quality = listOf(uiText(R.string.mp_tep_tren_thiet_bi_50e83e3), format)
            .filter { it.isNotBlank() }.joinToString(" · ")
        Text(quality)
        if (credit != null) {
            Text(
                listOf(credit.provider, credit.author, credit.license)
                    .filter { it.isNotBlank() }.joinToString("\n")
            )
            // runCatching swallows any failure from openUri, such as no app being able to open the
            // link, so tapping the credit button can't crash the sheet.
            TextButton(onClick = { runCatching { uriHandler.openUri(credit.page) } }) {
                Text(uiText(R.string.mp_ghi_cong))
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SleepTimerSheet(canFinishCurrentTrack: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) {
        context.getSharedPreferences("sleep_timer", Context.MODE_PRIVATE)
    }
    val active by SleepTimer.active.collectAsState()
    // These prefs are read only to seed the first composition; after that the saved state wins,
    // including across configuration changes.
    var fade by rememberSaveable { mutableStateOf(prefs.getBoolean("fade", true)) }
    var finishTrack by rememberSaveable {
        mutableStateOf(prefs.getBoolean("finish_track", false))
    }
    // The transparent container lets the sheet's panel color show through the list items.
    val colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    ModalBottomSheet(onDismissRequest = onClose, containerColor = panel) {
        sleepTimerSheetContent(
            colors, canFinishCurrentTrack, onClose,
            fade, { fade = it }, finishTrack, { finishTrack = it }, prefs, active,
        )
    }
}
