/*
 * Sets or clears the keep-screen-on flag on the activity's window from one boolean.
 */
package com.pelnotra.local

/** Bật/tắt giữ màn hình sáng. */
internal fun MainActivity.applyKeepAwake(on: Boolean) {
    // Clearing the flag lets the system's normal screen timeout apply again.
    if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
