/*
 * Acts as a content-type function that returns null for any item, so all items share the same null
 * type.
 */
package com.pelnotra.local

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
