/*
 * Filter choices, each pairing an optional type string with a label; All's type is null.
 */
package net.zendeza.push

internal enum class NotificationFilter(val type: String?, val label: String) {
    All(null, "すべて"),
    Reply("reply", "返信"),
    FavoriteThread("favorite_thread", "登録スレッド"),
    NewThread("new_thread", "新規スレッド"),
}
