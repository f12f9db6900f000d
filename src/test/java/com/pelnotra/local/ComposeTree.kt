package com.pelnotra.local

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Reads and clicks an activity's Compose content through its semantics tree (no ui-test library here). */
class ComposeTree(private val activity: Activity) {
    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    /** Every merged node of the window's compose views (dialogs and sheets live in their own windows). */
    fun nodes(): List<SemanticsNode> {
        idleMainLooper(FRAME_MILLIS)
        val global = WindowManagerGlobal.getInstance()
        val views = global.viewRootNames.mapNotNull(global::getRootView).ifEmpty { listOf(activity.window.decorView) }
        // Nothing draws under Robolectric, so layout that Compose leaves to the next frame is done here.
        return views.flatMap(::roots).onEach { it.measureAndLayoutForTest() }
            .flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
    }

    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the clickable node around the node whose text or description is [text] (else contains it). */
    fun click(text: String) {
        fun labels(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        fun clickable(n: SemanticsNode) = generateSequence(n) { it.parent }
            .firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }
        val matches = nodes().filter { n -> labels(n).any { it.contains(text) } }
        if (matches.isEmpty()) error("no node with \"$text\" in ${texts()}")
        val action = (matches.filter { n -> labels(n).any { it == text } } + matches).firstNotNullOfOrNull(::clickable)
        checkNotNull(action) { "\"$text\" is not clickable" }.invoke()
        idleMainLooper(FRAME_MILLIS)
    }

    /** Clicks the [index]-th clickable node that has no text or description of its own (an icon button). */
    fun clickUnlabeled(index: Int) {
        fun labelled(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().isNotEmpty() ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().isNotEmpty()
        val unlabeled = nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && !labelled(it) }
        checkNotNull(unlabeled.getOrNull(index)?.config?.get(SemanticsActions.OnClick)?.action) { "no unlabeled button #$index" }.invoke()
        idleMainLooper(FRAME_MILLIS)
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object {
        /**
         * A bounded idle (one frame): an unbounded one never ends while something animates, as each
         * frame asks for the next vsync, which Robolectric serves at once.
         */
        const val FRAME_MILLIS = 16L
    }
}

/**
 * Runs the main looper's tasks due within [millis] of app time, one at a time, then moves the clock
 * to its end. Unlike idleFor, it ends while an open popup (a DropdownMenu) asks for every frame,
 * each frame served at once.
 */
internal fun idleMainLooper(millis: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = SystemClock.uptimeMillis() + millis
    while (looper.nextScheduledTaskTime.toMillis().let { it != 0L && it <= end }) looper.runOneTask()
    if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
}
