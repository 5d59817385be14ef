/*
 * Requests a self cookie link for an account and reports each stage through a shared message
 * state, opening the URL once it arrives.
 */
package net.zendeza.push

import androidx.compose.runtime.MutableState
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.PushApiClient

internal suspend fun requestSelfSkipLink(
    client: PushApiClient,
    account: LinkedServiceAccount,
    selfSkipMessage: MutableState<String?>,
    onOpenUrl: (String) -> Unit,
) {
    // Set before the suspending call so the progress text shows while waiting.
    selfSkipMessage.value = "準備中..."
    client.createSelfCookieLink(account)
        .onSuccess { url ->
            selfSkipMessage.value = "ブラウザで設定します"
            // Only reached on success; on failure the error's message, or fallback text, is shown
            // instead.
            onOpenUrl(url)
        }
        .onFailure { error ->
            selfSkipMessage.value = error.message ?: "設定リンクを取得できませんでした"
        }
}
