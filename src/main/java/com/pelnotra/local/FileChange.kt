package com.pelnotra.local

/**
 * Being a data class, two changes are equal only when both track and name match.
 */
private data class FileChange(val track: LocalMedia, val name: String?)
