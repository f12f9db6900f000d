/*
 * A disposable effect result whose disposal does nothing, for effects that need no cleanup.
 */
package com.pelnotra.local

import androidx.compose.runtime.DisposableEffectResult

private class NoOpEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
