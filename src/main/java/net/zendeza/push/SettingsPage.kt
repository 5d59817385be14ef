/*
 * Lists four settings pages, each carrying a Japanese display label.
 */
package net.zendeza.push

internal enum class SettingsPage(val label: String) {
    Add("追加"),
    Notice("通知"),
    Threads("登録済み"),
    Servers("サーバー"),
}
