package com.pelnotra.local

/** Content type per item: none is set, so every row reports null. */
internal class LibraryScreenContentTypeLambda(
    private val items: List<Section>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only so that an out-of-range index still fails.
        items[index]
        // All rows share one content type, so any row's composition may be reused for another.
        return null
    }
}
