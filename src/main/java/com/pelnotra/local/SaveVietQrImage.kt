package com.pelnotra.local

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * Copy the bundled VietQR image resource out to a user-chosen Uri.
 * Returns true on success, false on an IO or security failure.
 */
fun saveVietQrImage(context: Context, uri: Uri): Boolean = try {
    // "wt" truncates the destination first; a null stream becomes an IOException, so the function
    // returns false.
    context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
        context.resources.openRawResource(R.drawable.donation_vietqr).use { it.copyTo(out) }
        true
    } ?: throw IOException("Cannot open QR destination")
} catch (_: IOException) { false } catch (_: SecurityException) { false }
