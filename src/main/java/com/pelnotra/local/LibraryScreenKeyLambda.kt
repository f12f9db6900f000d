package com.pelnotra.local

/** Per-item key: passes the index and its section to [key]. */
internal class LibraryScreenKeyLambda(
    private val key: (Int, Section) -> Any,
    private val items: List<Section>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
