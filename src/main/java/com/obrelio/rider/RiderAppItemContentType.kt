/*
 * Turns a list index into the content-type function's result for that item.
 */
package com.obrelio.rider

class RiderAppItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
