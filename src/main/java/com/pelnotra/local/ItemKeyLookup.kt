/*
 * Maps a list index to a key by applying key to the item at that index; an index outside the list
 * throws from the list lookup.
 */
package com.pelnotra.local

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
