package com.obrelio.rider

/**
 * Maps a list index to the key computed from the item at that index.
 */
private class LazyItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
