/*
 * Pairs a LocalMedia track with a nullable name string.
 */
package com.pelnotra.local

internal data class FileChange(val track: LocalMedia, val name: String?)
