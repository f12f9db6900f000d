package com.pelnotra.local

/** Panel shown in the video controls area. */
enum class VideoPanel { SLEEP, SPEED, JUMP, EQ, REPEAT, INFO, BOOKMARK, SEGMENT, SAVE_QUEUE, CONTROLS, TIPS, DELAY }
