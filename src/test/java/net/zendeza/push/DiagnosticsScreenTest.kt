/*
 * Runs MainActivity under Robolectric with the diagnostics start screen and drives it through the
 * Compose rule. It checks the version refresh, the stored FCM token and per-account test pushes:
 * one reports no registered device and one succeeds. It also checks the server tab lists both
 * linked accounts and that the APK button opens the download URL.
 */
package net.zendeza.push

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import net.zendeza.push.data.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DiagnosticsScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Version checks and test pushes finish asynchronously, so text is awaited for up to ten
     * seconds instead of asserted at once.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun refreshShowsLatestVersionAndTestPushReportsTheServer() {
        linkAccount("boards")
        LocalStore(app).saveFcmToken("token-j12")
        linkAccount("zendeza")
        launchMain(MainActivity.EXTRA_START_SCREEN to MainActivity.START_DIAGNOSTICS)

        waitForText("最新バージョン: 1.2.0")
        rule.onNodeWithText("FCMトークン: token-j12").assertIsDisplayed()
        rule.onNodeWithText("BETA.EXAMPLE にテスト通知").performClick()
        waitForText("通知先端末が登録されていません")
        rule.onNodeWithText("ALPHA.EXAMPLE にテスト通知").performClick()
        waitForText("ALPHA.EXAMPLE にテスト通知を送信しました")

        rule.onNodeWithText("サーバー").performClick()
        rule.onNodeWithText("https://support.beta.example/api").assertIsDisplayed()
        // Two accounts were linked, so exactly two rows show the linked status.
        rule.onAllNodesWithText("連携済み").fetchSemanticsNodes().let { assertEquals(2, it.size) }

        rule.onNodeWithText("更新").performClick()
        rule.onNodeWithText("新しいバージョンがあります").assertIsDisplayed()
        rule.onNodeWithText("APKをダウンロード").performClick()
        // The download must leave the app as a started activity whose data is the APK URL.
        assertEquals("https://support.alpha.example/downloads/push-1.2.0.apk", shadowOf(app).nextStartedActivity.dataString)
    }
}
