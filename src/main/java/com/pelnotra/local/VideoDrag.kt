package com.pelnotra.local

/** What a drag on the video surface controls. */
private enum class VideoDrag { SEEK, LIGHT, VOLUME }
