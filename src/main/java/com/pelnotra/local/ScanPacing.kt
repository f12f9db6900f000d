package com.pelnotra.local

/**
 * Pause in milliseconds between files for the scanner's tag-parse workers,
 * chosen from the device's core count, heap limit, low-RAM flag and current
 * memory pressure.
 */
fun scanTagPauseMillis(
    cores: Int,
    heapLimitMb: Int,
    lowRamDevice: Boolean,
    memoryPressure: Boolean,
): Long {
    // Memory pressure always gets the longest pause.
    if (memoryPressure) return 150L
    // Constrained devices: low-RAM devices, few cores, or a small heap.
    if (lowRamDevice || cores <= 4 || heapLimitMb <= 128) return 105L
    // Example: 8 cores and 512 MB give 25; 6 cores and 512 MB, or 8 cores and 192 MB, give 55.
    return if (cores >= 8 && heapLimitMb >= 256) 25L else 55L
}
