package com.obrelio.rider

/**
 * A function that maps any item, including null, to null.
 */
private object LazyItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
