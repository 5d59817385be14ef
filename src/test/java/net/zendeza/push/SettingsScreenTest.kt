/*
 * Exercises the settings pages that MainActivity opens with START_SETTINGS_ADD. Each UI test taps
 * through to one page by its label, then checks LocalStore, the server through PushApiClient, or
 * the started intents. Steps that call the server finish after the click returns, so the tests
 * poll with waitUntil for a message or a store change rather than asserting at once. The last test
 * calls parseThreadTarget directly, with no UI.
 */
package net.zendeza.push

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val store = LocalStore(app)
    private val client = PushApiClient()

    /**
     * Launches on the add screen, then taps the tab with this label; the first four tests all
     * begin here.
     */
    private fun openPage(label: String) {
        launchMain(MainActivity.EXTRA_START_SCREEN to MainActivity.START_SETTINGS_ADD)
        rule.onNodeWithText(label).performClick()
    }

    /**
     * Polls for up to 10 seconds until any node shows the text, which covers results that arrive
     * only after a network call.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addResolvesPreviewsAndRegistersSelected() {
        // The stub answers thread resolve and subscribe only for a known device token, so an
        // account is linked before the page is used.
        linkAccount()
        openPage("追加")
        // Two URLs, one per line: the first is expected to resolve to a titled thread and the
        // second to fail as not found, and both results show together.
        rule.onNodeWithText("スレッドのURL（1行に1つ）").performTextInput("$THREAD_123\nhttps://news.alpha.example/thread/999")
        rule.onNodeWithText("確認").performClick()
        waitForText("スレッドが見つかりません")
        rule.onNodeWithText("テストスレッド").assertIsDisplayed()

        // After registering, the store holds only thread 123, not the URL that failed to resolve.
        rule.onNodeWithText("登録").performClick()
        rule.waitUntil(10_000) { store.threadSubscriptions().isNotEmpty() }
        assertEquals(listOf(123 to "テストスレッド"), store.threadSubscriptions().map { it.threadNumber to it.title })
    }

    @Test
    fun noticeChangesAreSavedAndReadBack() {
        openPage("通知")
        // Each choice is written to the store on the click itself, with no save step. Index 0
        // takes the first of several options with the same label, and the check reads the zendeza
        // entry.
        rule.onAllNodesWithText("終日ミュート")[0].performClick()
        assertEquals("all_day", store.settings().first { it.serviceId == "zendeza" }.muteMode)
        rule.onAllNodesWithText("時間指定")[0].performClick()
        // The typed 6:45 is read back padded as 06:45.
        rule.onNodeWithText("開始").performTextReplacement("6:45")
        assertEquals("time" to "06:45", store.settings().first { it.serviceId == "zendeza" }.let { it.muteMode to it.muteStartTime })
        rule.onNodeWithText("直接開く").performClick()
        assertEquals("direct", store.notificationTapAction())
    }

    @Test
    fun registeredThreadsRefreshCheckAndUnsubscribe() {
        val account = linkAccount()
        // Threads 123 and 456 are subscribed on the server only, while 999 is saved locally only,
        // so the two lists differ before the refresh.
        runBlocking { listOf(123, 456).forEach { client.subscribeThread(account, "news", it).getOrThrow() } }
        store.saveThreadSubscription(subscription("https://news.alpha.example/thread/999", 999))
        openPage("登録済み")

        // Thread 999's page is expected to be missing; the stub answers 404 for any path that no
        // configured thread has on that host.
        rule.onNodeWithText("ページ確認").performClick()
        waitForText("ページが見つかりません")
        assertEquals("not_found", store.threadSubscriptions().single().pageStatus)

        // Refresh replaces the local list with the server's two subscriptions, dropping the
        // local-only 999.
        rule.onNodeWithText("更新").performClick()
        waitForText("2件のスレッドを取得しました")
        assertEquals(listOf(123, 456), store.threadSubscriptions().map { it.threadNumber })

        // Unsubscribing the first row removes it both locally and on the server, leaving 456 in
        // each.
        rule.onAllNodesWithText("解除")[0].performClick()
        rule.waitUntil(10_000) { store.threadSubscriptions().size == 1 }
        assertEquals(listOf(456), runBlocking { client.fetchThreadSubscriptions(account).getOrThrow() }.map { it.threadNumber })
    }

    @Test
    fun serversLinkByCodeRegisterByHostAndSelfSkip() {
        openPage("サーバー")
        // With the code field empty, tapping link only prompts for a code.
        rule.onNodeWithText("連携").performClick()
        waitForText("連携コードを入力してください")
        // The stub gives this message both for a code missing from its link_codes list and for one
        // already used.
        rule.onNodeWithText("連携コード").performTextInput("000000")
        rule.onNodeWithText("連携").performClick()
        waitForText("連携コードが正しくないか、使用済みです")
        rule.onNodeWithText("連携コード").performTextReplacement("246810")
        rule.onNodeWithText("連携").performClick()
        waitForText("ALPHA.EXAMPLE と連携しました")
        // A successful link stores exactly one account, carrying the device token that the stub's
        // newDevice issued.
        assertTrue(store.linkedAccounts().single().deviceAuthToken!!.isNotBlank())

        // Registering by host name without a code adds a second account whose API base URL is
        // built from the host.
        rule.onNodeWithText("サーバーのホスト名（任意）").performTextInput("omega.example")
        rule.onNodeWithText("この端末を登録").performClick()
        rule.waitUntil(10_000) { store.linkedAccounts().size == 2 }
        assertEquals("https://omega.example/api", store.linkedAccounts().last().apiBaseUrl)

        // Browser setup opens the URL returned by the self-cookie-link call, which the stub builds
        // on the site host with a random token.
        rule.onAllNodesWithText("ブラウザで設定")[0].performClick()
        waitForText("ブラウザで設定します")
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("https://alpha.example/push/self-skip?"))
        // Deleting the first account leaves only the account built from the host.
        rule.onAllNodesWithText("削除")[0].performClick()
        assertEquals(listOf("omega_example"), store.linkedAccounts().map { it.serviceId })
    }

    @Test
    fun threadUrlsParseIntoBoardThreadAndService() {
        // A known host gives its service with an empty custom host. A bare board URL gives thread
        // number -1. An unknown host becomes a custom service named after it, with the query
        // ignored. Plain text and localhost give null.
        assertEquals(ParsedThreadTarget("zendeza", "", "news", 123), parseThreadTarget("https://news.alpha.example/thread/123/"))
        assertEquals(ParsedThreadTarget("boards", "", "game", -1), parseThreadTarget("https://game.beta.example/"))
        assertEquals(ParsedThreadTarget("omega_example", "omega.example", "talk", 1), parseThreadTarget("https://talk.omega.example/t/1?x=2"))
        assertNull(parseThreadTarget("スレッド 123"))
        assertNull(parseThreadTarget("https://localhost/1"))
    }
}
