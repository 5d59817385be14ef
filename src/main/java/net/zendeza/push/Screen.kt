/*
 * Lists four top-level screens, each carrying a Japanese display label.
 */
package net.zendeza.push

internal enum class Screen(val label: String) {
    Home("ホーム"),
    Notifications("履歴"),
    Settings("設定"),
    Diagnostics("診断"),
}
