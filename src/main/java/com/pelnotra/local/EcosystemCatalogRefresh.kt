package com.pelnotra.local

import android.content.Context

/** Refresh the ecosystem catalog. */
suspend fun ecosystemCatalogRefresh(context: Context): Catalog = context.refreshEcosystem()
