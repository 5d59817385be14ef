/*
 * Enumerates the diagnostics pages, each paired with a fixed label string.
 */
package net.zendeza.push

internal enum class DiagnosticPage(val label: String) {
    Status("状態"),
    Servers("サーバー"),
    Update("更新"),
}
