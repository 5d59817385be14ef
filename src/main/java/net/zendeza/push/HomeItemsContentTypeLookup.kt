package net.zendeza.push

// Maps a lazy list index to the content type of the item at that position.
class HomeItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // index must be within items, because this lookup does no bounds check.
        return contentType(items[index])
    }
}
