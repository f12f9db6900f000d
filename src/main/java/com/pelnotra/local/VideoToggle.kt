/*
 * Lists on/off video player features, each with label and summary strings, and the enum constant
 * name is also the preference key read by enabled().
 */
package com.pelnotra.local

import androidx.annotation.StringRes

/**
 * A feature is on unless a default of false is passed, and renaming a constant orphans any saved
 * value under the old name.
 */
enum class VideoToggle(@StringRes val label: Int, @StringRes val summary: Int, val default: Boolean = true) {
    BOOST(R.string.video_boost, R.string.video_boost_summary),
    SAVE_DELAY(R.string.video_save_delay, R.string.video_save_delay_summary),
    VOLUME(R.string.video_volume_gesture, R.string.video_volume_gesture_summary),
    BRIGHTNESS(R.string.video_light_gesture, R.string.video_light_gesture_summary),
    /**
     * Off by default, as are CAPTURE, HOLD and SEEK_BUTTONS.
     */
    SAVE_LIGHT(R.string.video_save_light, R.string.video_save_light_summary, false),
    SWIPE(R.string.video_swipe, R.string.video_swipe_summary),
    PINCH(R.string.video_pinch, R.string.video_pinch_summary),
    DOUBLE_SEEK(R.string.video_double_seek, R.string.video_double_seek_summary),
    DOUBLE_PLAY(R.string.video_double_play, R.string.video_double_play_summary),
    CAPTURE(R.string.video_capture, R.string.video_capture_summary, false),
    HOLD(R.string.video_hold, R.string.video_hold_summary, false),
    SEEK_BUTTONS(R.string.video_seek_buttons, R.string.video_seek_buttons_summary, false),
    TRANSITION(R.string.video_transition, R.string.video_transition_summary),
    SENSOR(R.string.video_sensor, R.string.video_sensor_summary),
}
