/*
 * Holds one cached lookup; a null bitmap records that nothing was found.
 */
package com.pelnotra.local

import android.graphics.Bitmap

internal class ArtworkResult(val bitmap: Bitmap?)
