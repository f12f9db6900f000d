/*
 * Closes a menu by setting the shared boolean state to false each time it is invoked.
 */
package com.pelnotra.local

import androidx.compose.runtime.MutableState

private class CloseMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
