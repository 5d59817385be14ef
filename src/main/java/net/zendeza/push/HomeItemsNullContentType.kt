/*
 * Content-type function returning null for any item passed in.
 */
package net.zendeza.push

object HomeItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(any: Any?): Nothing? {
        return null
    }
}
