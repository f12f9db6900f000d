/*
 * Hides the menu by setting its state to false, then calls remove with the stored position, so the
 * menu closes before the removal runs.
 */
package com.pelnotra.local

import androidx.compose.runtime.MutableState

private class BookmarkRemoveAction(
    private val remove: (Long) -> Unit,
    private val position: Long,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        remove(position)
    }
}
