package com.pelnotra.local

import android.widget.Toast

/** Quét lại một tệp, thay mục có cùng id trong danh sách và báo kết quả. */
internal suspend fun MainActivity.rescanTrack(track: LocalMedia) {
    // Any exception counts as unreadable: the list stays unchanged and the failure toast shows.
    val updated = runCatching { library.rescanTrack(track) }.getOrNull()
    if (updated != null) {
        files = files.map { if (it.id == updated.id) updated else it }
    }
    Toast.makeText(
        this,
        if (updated != null) uiText(R.string.mp_a_quet_lai_tep_62f38a0)
        else uiText(R.string.mp_khong_the_oc_lai_thong_tin_tep_7b2cf89),
        Toast.LENGTH_SHORT
    ).show()
}
