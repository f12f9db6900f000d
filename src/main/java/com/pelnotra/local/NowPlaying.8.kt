package com.pelnotra.local

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.unit.dp

@Composable
private fun PlayerAction(modifier: Modifier, label: String, icon: ImageVector, onClick: () -> Unit) {
    // Modifier order matters: clickable comes before heightIn and padding, so the whole padded
    // area of at least 48dp responds to taps.
    Row(
        modifier
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            // Minimum height of the touch target.
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            contentDescription = null,
            Modifier.size(17.dp),
            tint = PlayerInk,
        )
        Text(
            label,
            color = PlayerInk,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
private fun PlaybackError(error: String?) {
    // A null error renders nothing. Otherwise a localized message shows first, then the raw error
    // text in muted small type.
    error?.let {
        Text(
            uiText(R.string.mp_khong_the_phat_tep_nay_kiem_tra_quyen_truy_cap_h_7e85d88),
            color = MaterialTheme.colorScheme.error,
        )
        Text(it, color = PlayerMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun PlayerDetails(
    title: String,
    artist: String,
    format: String,
    credit: ArtworkCredit?,
    onClose: () -> Unit,
) {
    // Resolved once here and passed to the body for opening links.
    val uriHandler = LocalUriHandler.current
    // Tapping outside the dialog and pressing the confirm button both just call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(androidx.compose.ui.res.stringResource(R.string.mp_tat)) } },
        title = { Text(androidx.compose.ui.res.stringResource(R.string.mp_chi_tiet_bai_hat_2732416)) },
        text = {
            PlayerDetailsBody(format, credit, uriHandler, title, artist)
        },
    )
}
