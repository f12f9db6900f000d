/*
 * Enumerates the per-track actions, with ordinals following declaration order.
 */
package com.pelnotra.local

enum class TrackTool {
    LYRICS,
    DETAILS,
    EDIT,
    RENAME,
    DELETE,
}
