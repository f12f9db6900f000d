/*
 * Supplies dropdown menu content as a composable function object. When invoked, it emits one
 * DropdownMenuItem whose click runs a BookmarkRemoveAction. That action closes the menu and then
 * removes the bookmark at the stored position. The action is kept in the composer's remembered
 * slot and rebuilt only when the remove callback or position changes, so recompositions reuse one
 * instance. Trace events bracket the work only while a trace is in progress.
 */
package com.pelnotra.local

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class BookmarkDropdownContent(
    private val remove: (Long) -> Unit,
    private val position: Long,
    private val menu: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C109@6461L34,107@6261L235:VideoControlPanels.kt#um5jze")
        // When shouldExecute returns false, the whole group is skipped and no menu item is emitted
        // on this pass.
        if (!composer.shouldExecute((changed and 0x11) != 16, changed and 0x1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                423805623,
                changed,
                -1,
                "com.pelnotra.local.VideoBookmarkPanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VideoControlPanels.kt:107)",
            )
        }
        val function =
            `ComposableSingletons$VideoControlPanelsKt`.`lambda$-1437265689`
        // Remembered click handler, recreated when the callback or position changes
        sourceInformationMarkerStart(composer, -744682023, "CC(remember):VideoControlPanels.kt#9igjgp")
        // The non-short-circuit or makes both changed calls run on every pass, so each one
        // compares and stores its own slot value.
        val invalid = composer.changed(remove) or composer.changed(position)
        var remembered = composer.rememberedValue()
        // On first composition the slot holds Composer.Empty, so an action is built. Later passes
        // with the same remove and position reuse it; the menu state is not part of this check.
        if (invalid || remembered == Composer.Empty) {
            remembered =
                BookmarkRemoveAction(
                    remove,
                    position,
                    menu,
                )
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onRemove = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)
        // The remembered action is passed as the item's click handler.
        DropdownMenuItem(
            function,
            onRemove,
            null,
            `ComposableSingletons$VideoControlPanelsKt`.`lambda$-1045503484`,
            null,
            false,
            null,
            null,
            null,
            composer,
            3078,
            500,
        )
        // This end call is paired with the start above and runs only while tracing is active.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
