package com.pelnotra.local

import android.content.SharedPreferences
import androidx.annotation.StringRes

/**
 * The numeric counterpart of VideoToggle: read() stores each choice as an Int under its constant
 * name, so renaming one loses the saved choice. values are the ones the settings dialog offers.
 */
enum class VideoChoice(@StringRes val label: Int, val values: List<Int>, private val default: Int) {
    /** What MainActivity.play does with a saved position: 0 resume, 1 ask, 2 start over. */
    RESUME(R.string.video_resume, listOf(0, 1, 2), 0),
    /** Seconds a double tap on a side seeks. */
    DOUBLE(R.string.video_double_time, listOf(5, 10, 15, 20, 30), 10),
    /** Speed while the screen is held, in hundredths: 200 is 2×. */
    FAST(R.string.video_fast_speed, listOf(150, 200, 250, 300), 200),
    /** Seconds of a tap on a seek button, and of a long press. */
    SEEK(R.string.video_button_time, listOf(5, 10, 15, 30), 10),
    LONG_SEEK(R.string.video_button_long_time, listOf(30, 60, 120, 300), 60),
    /** Seconds without interaction before the controls hide. */
    HIDE(R.string.video_auto_hide_time, listOf(2, 3, 5, 10), 3);

    fun read(prefs: SharedPreferences) = prefs.getInt(name, default)

    fun display(value: Int): String = when (this) {
        RESUME -> uiText(
            when (value) {
                0 -> R.string.video_resume_always
                1 -> R.string.video_resume_ask
                else -> R.string.video_resume_never
            },
        )
        // Shown like the gesture label of a held speed, e.g. 150 gives "1.5×".
        FAST -> "${value / 100f}×"
        else -> uiText(R.string.video_seconds, value)
    }
}
