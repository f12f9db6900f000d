package com.pelnotra.local

/** Một dòng index kèm revision của tệp; mặc định là chuỗi rỗng. */
internal data class IndexedMedia(
    val item: LocalMedia,
    val revision: String = "",
)
