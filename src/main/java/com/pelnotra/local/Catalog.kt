package com.pelnotra.local

import org.json.JSONObject

/** Catalog entries plus the catalog's version integer. */
data class Catalog(val version: Int, val entries: List<JSONObject>)
