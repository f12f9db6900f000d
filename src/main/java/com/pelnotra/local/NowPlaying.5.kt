package com.pelnotra.local

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Header row of the player: close button, tappable queue position with optional category,
// and the equalizer and details buttons.
@Composable
private fun PlayerHeader(
    position: String,
    category: String,
    landscape: Boolean,
    onClose: () -> Unit,
    onQueue: () -> Unit,
    onEqualizer: () -> Unit,
    onDetails: () -> Unit
) {
    // Landscape uses 1dp vertical padding instead of 6dp to keep the header short.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = if (landscape) 1.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        IconButton(
            onClick = onClose,
            content = { Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null) }
        )
        // Weight 1f gives this column all width left after the three buttons, so the equalizer and
        // details buttons always sit at the end. Clickable comes before padding, so the tap area
        // includes the 4dp vertical padding.
        Column(
            modifier = Modifier.weight(1f).clickable(onClick = onQueue).padding(vertical = 4.dp),
            horizontalAlignment = if (landscape) Alignment.Start else Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = uiText(com.pelnotra.local.R.string.mp_ang_phat_p1_ad52cf9, position),
                    color = getGold(),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    contentDescription = uiText(com.pelnotra.local.R.string.mp_danh_sach_phat_456edff),
                    modifier = Modifier.size(18.dp),
                    tint = getGold()
                )
            }
            // Empty or whitespace-only categories add no second line. Locale.ROOT keeps the
            // uppercasing the same whatever the device locale is. One line with ellipsis keeps a
            // long category from making the header taller.
            if (!category.isBlank()) Text(
                text = category.uppercase(Locale.ROOT),
                color = getPlayerMuted(),
                fontSize = 10.sp,
                letterSpacing = 1.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        IconButton(
            onClick = onEqualizer,
            content = { Icon(Icons.Rounded.Settings, contentDescription = null) }
        )
        IconButton(
            onClick = onDetails,
            content = { Icon(Icons.Rounded.MoreVert, contentDescription = null) }
        )
    }
}
