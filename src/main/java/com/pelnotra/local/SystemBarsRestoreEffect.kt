/*
 * On disposal, shows the given system bar types again and sets the bars back to the behavior
 * passed in as priorBehavior.
 */
package com.pelnotra.local

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

internal class SystemBarsRestoreEffect(
    private val bars: WindowInsetsControllerCompat,
    private val types: Int,
    private val priorBehavior: Int,
) : DisposableEffectResult {
    override fun dispose() {
        bars.show(types)
        bars.systemBarsBehavior = priorBehavior
    }
}
