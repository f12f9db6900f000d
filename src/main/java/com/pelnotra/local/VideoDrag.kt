package com.pelnotra.local

/** What a drag on the video surface controls. */
internal enum class VideoDrag { SEEK, LIGHT, VOLUME }
