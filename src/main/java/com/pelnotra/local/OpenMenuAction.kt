/*
 * Opens a menu by setting the shared boolean state to true, the reverse of CloseMenuAction.
 */
package com.pelnotra.local

import androidx.compose.runtime.MutableState

private class OpenMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
