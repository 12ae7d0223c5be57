/*
 * Key function that ignores its item and always returns null.
 */
package com.obrelio.rider

object RiderAppNoKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
