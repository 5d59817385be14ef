/*
 * Turns a per-thread key function into a lookup by index; an index outside the captured list
 * throws.
 */
package net.zendeza.push

fun homeNotificationKey(key: (HomeNotificationThread) -> Any, items: List<HomeNotificationThread>): (Int) -> Any {
    return { index -> key(items[index]) }
}
