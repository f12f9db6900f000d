/*
 * Fetches an ecosystem icon bitmap by delegating to a Context extension.
 */
package com.pelnotra.local

import android.content.Context
import android.graphics.Bitmap

/**
 * The result may be null; version passes through unchanged.
 */
suspend fun ecosystemIconAvatar(context: Context, iconUrl: String, version: Int): Bitmap? =
    context.loadEcosystemIcon(iconUrl, version)
