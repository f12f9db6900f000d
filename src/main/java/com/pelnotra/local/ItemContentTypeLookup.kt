/*
 * Maps a list index to a content type by applying contentType to the item at that index; an index
 * outside the list throws from the list lookup.
 */
package com.pelnotra.local

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
