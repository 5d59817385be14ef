/*
 * Turns a per-thread content-type function into a lookup by index into the captured list.
 */
package net.zendeza.push

fun homeNotificationContentType(
    contentType: (HomeNotificationThread) -> Any?,
    items: List<HomeNotificationThread>
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
