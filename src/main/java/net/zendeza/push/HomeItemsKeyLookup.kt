package net.zendeza.push

// Maps a lazy list index to the key of the item at that position.
class HomeItemsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items fails with IndexOutOfBoundsException.
        return key(items[index])
    }
}
