package com.pelnotra.local

/** Đơn giản là trỏ tới [play] — phát danh sách, bắt đầu ở chỉ số cho trước. */
private fun MainActivity.playAction(): (List<LocalMedia>, Int) -> Unit = { list, idx -> play(list, idx) }
