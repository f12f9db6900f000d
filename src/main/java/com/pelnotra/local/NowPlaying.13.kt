package com.pelnotra.local

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController

@Composable private fun ColumnScope.AudioQueueSheetContent(sheetHeight: Dp,snapshot:androidx.media3.common.Timeline,scroll:androidx.compose.foundation.lazy.LazyListState,current:MutableIntState,favorites:Set<String>,onFavorite:(String)->Unit,onActions:(String)->Unit,player:MediaController,close:()->Unit) {
    // The height cap makes the list scroll instead of growing the sheet.
    Column(modifier = Modifier.heightIn(max = sheetHeight), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // weight(1f) pushes the close button to the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                Text(uiText(R.string.mp_danh_sach_ang_phat_324441d), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // Uses the same windowCount as the list, so the header count matches the rows.
                Text(uiText(R.string.mp_p1_bai_hat_e28abb6, snapshot.windowCount.toString()), style = MaterialTheme.typography.bodyMedium, color = muted)
            }
            IconButton(onClick = close) { Icon(Icons.Rounded.Close, null) }
        }
        HorizontalDivider(color = muted.copy(alpha = 0.24f))
        if (snapshot.isEmpty) Text(uiText(R.string.mp_chua_co_bai_hat_trong_danh_sach_65cc813), color = muted, modifier = Modifier.padding(20.dp))
        // fill = false lets a short queue keep its natural height, while a long one takes only the
        // space left under the header and scrolls, so the close button stays visible.
        LazyColumn(state = scroll, contentPadding = PaddingValues(10.dp, 8.dp), modifier = Modifier.weight(1f, fill = false)) {
            // One row per window of the snapshot, by index. Rows follow the timeline passed in,
            // not the controller's live queue, until a new snapshot arrives.
            items(snapshot.windowCount) { i ->
                AudioQueueSheetItem(snapshot, favorites, onFavorite, onActions, player, close, current, i)
            }
        }
    }
}
