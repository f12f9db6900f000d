package com.pelnotra.local

import androidx.media3.session.MediaController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The shared player the video screen drives: the MediaController MainActivity holds, published by
 * the activity each time it sets or clears it, so no second player is ever made.
 */
object PlayerEngine {
    private val current = MutableStateFlow<MediaController?>(null)

    /** The connected controller, or null while the activity has none. */
    val player: StateFlow<MediaController?> = current.asStateFlow()

    fun publish(controller: MediaController?) {
        current.value = controller
    }
}
