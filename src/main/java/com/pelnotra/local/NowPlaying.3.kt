package com.pelnotra.local

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Small helpers that read and write the Now Playing screen's UI state: the queue,
// details, sleep, equalizer and cover-credit panels, plus the sleep timer and its
// remaining time.

@Suppress("FunctionNaming", "LongMethod")
private fun readQueueOpen(
    queueOpen: MutableState<Boolean>,
): Boolean {
    // Reading value inside a composable or snapshot observer records the read, so the caller
    // recomposes whenever the queue panel opens or closes.
    return queueOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeQueueOpen(
    queueOpen: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing through snapshot state notifies every reader that observed it, so callers need no
    // separate redraw step.
    queueOpen.value = value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readDetailsOpen(
    detailsOpen: MutableState<Boolean>,
): Boolean {
    return detailsOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeDetailsOpen(
    detailsOpen: MutableState<Boolean>,
    value: Boolean,
) {
    detailsOpen.value = value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readSleepOpen(
    sleepOpen: MutableState<Boolean>,
): Boolean {
    return sleepOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeSleepOpen(
    sleepOpen: MutableState<Boolean>,
    value: Boolean,
) {
    sleepOpen.value = value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readCoverCredit(
    coverCredit: MutableState<ArtworkCredit>,
): ArtworkCredit {
    return coverCredit.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeCoverCredit(
    coverCredit: MutableState<ArtworkCredit>,
    credit: ArtworkCredit,
) {
    coverCredit.value = credit
}

/**
 * Takes a read-only State, so these helpers can observe the sleep timer but never change it.
 */
@Suppress("FunctionNaming")
private fun readTimer(
    timer: State<SleepSchedule>,
): SleepSchedule {
    return timer.value
}

@Suppress("FunctionNaming")
private fun readRemaining(
    remaining: State<Long>,
): Long {
    // Returned as stored, with no unit conversion or clamping.
    return remaining.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun readEqualizerOpen(
    equalizerOpen: MutableState<Boolean>,
): Boolean {
    return equalizerOpen.value
}

@Suppress("FunctionNaming", "LongMethod")
private fun writeEqualizerOpen(
    equalizerOpen: MutableState<Boolean>,
    value: Boolean,
) {
    equalizerOpen.value = value
}
