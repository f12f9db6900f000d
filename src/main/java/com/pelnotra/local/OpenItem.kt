package com.pelnotra.local

import android.content.Intent
import android.net.Uri

/** Tạo mục phát từ uri nhận qua intent mở tệp. */
internal fun MainActivity.openItem(uri: Uri, intent: Intent) =
    library.fromUri(uri, intent.type)
