/*
 * Bundles a jump callback with a fixed position, so invoking the action calls jump with that
 * position.
 */
package com.pelnotra.local

private class BookmarkJumpAction(
    private val jump: (Long) -> Unit,
    private val position: Long,
) : () -> Unit {
    override fun invoke() {
        jump(position)
    }
}
