/*
 * Shows diagnostics in a tabbed pager: notification permission, FCM token and latest version with
 * per-account test sends, the link state of each configured server, and the installed build
 * compared with fetched version info. DiagnosticsScreen owns the state as remembered
 * MutableStates: version info, a status message, a refreshing flag and the permission flag. One
 * DiagnosticsRefresh, built once, recomputes the permission and hands versionInfo to
 * fetchVersionInfo. The same refresh runs on first composition and from the Status and Update
 * buttons. The pages only read that state, except that test sends write the message.
 */
package net.zendeza.push

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import net.zendeza.push.data.DiagnosticState
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.ServiceConfigs
import net.zendeza.push.data.VersionInfo

@Composable
internal fun DiagnosticsScreen(lists: AppLists, client: PushApiClient) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Page count comes from the enum, so a new DiagnosticPage adds a tab and a pager page, and the
    // when below must cover it.
    val pagerState = rememberPagerState { DiagnosticPage.entries.size }
    val versionInfo = remember { mutableStateOf<VersionInfo?>(null) }
    val message = remember { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    // Starts false and is set only inside the refresh, so the Status page reports no permission
    // until a refresh has run.
    val permission = remember { mutableStateOf(false) }
    // Remembered without keys, so one DiagnosticsRefresh serves every recomposition. Below API 33
    // (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the flag is true there; from
    // 33 on it reflects the granted check.
    val refresh = remember {
        DiagnosticsRefresh(
            onRefresh = {
                permission.value = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                fetchVersionInfo(client, versionInfo)
            },
            refreshing = refreshing,
        )
    }
    // Keyed on Unit, so the initial refresh runs once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { refresh(this) }
    Column(Modifier.fillMaxSize()) {
        // A tab click builds a DiagnosticsScrollToPage for the tapped index and invokes it with
        // the callback's receiver.
        PagerTabs(pagerState, DiagnosticPage.entries.map { it.label }) { DiagnosticsScrollToPage(pagerState, it)(this) }
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (DiagnosticPage.entries[page]) {
                    DiagnosticPage.Status -> {
                        // Rebuilt on each composition of the page, so the token is read from the
                        // store afresh rather than held in state.
                        val state = DiagnosticState(permission.value, lists.store.fcmToken(), versionInfo.value, message.value)
                        // Button refreshes are launched in this screen's remembered scope, so they
                        // are cancelled when the screen leaves composition.
                        StatusPage(lists, client, state, message, refreshing.value) { scope.launch { refresh(this) } }
                    }
                    DiagnosticPage.Servers -> ServersStatusPage(lists)
                    DiagnosticPage.Update -> UpdatePage(versionInfo.value) { scope.launch { refresh(this) } }
                }
            }
        }
    }
}

@Composable
private fun StatusPage(
    lists: AppLists,
    client: PushApiClient,
    state: DiagnosticState,
    message: MutableState<String>,
    refreshing: Boolean,
    onRefresh: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    Text("通知の許可: ${if (state.notificationPermission) "あり" else "なし"}")
    Text("FCMトークン: ${state.fcmToken ?: "未取得"}")
    Text("最新バージョン: ${state.latestVersion?.latestVersion ?: "不明"}")
    Button(onClick = onRefresh, enabled = !refreshing) { Text(if (refreshing) "更新中..." else "再読み込み") }
    // Only accounts with a device auth token get a test button; the others are skipped by the
    // early return@forEach.
    lists.accounts.value.forEach { account ->
        val token = account.deviceAuthToken ?: return@forEach
        TextButton(onClick = {
            scope.launch {
                // The outcome replaces the shared message, which the parent feeds back in as
                // state.message. A failure without its own message gets the fixed fallback text.
                message.value = client.sendTest(ServiceConfigs.forAccount(account), token).fold(
                    onSuccess = { "${account.displayName} にテスト通知を送信しました" },
                    onFailure = { it.message ?: "テスト通知を送信できませんでした" },
                )
            }
        }) { Text("${account.displayName} にテスト通知") }
    }
    if (state.message.isNotEmpty()) Text(state.message)
}

@Composable
private fun ServersStatusPage(lists: AppLists) {
    ServiceConfigs.services.forEach { service ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(service.displayName, style = MaterialTheme.typography.titleMedium)
                Text(service.apiBaseUrl, style = MaterialTheme.typography.labelMedium)
                // A service counts as linked when any account has its serviceId, whether or not
                // that account is enabled or has a token.
                Text(if (lists.accounts.value.any { it.serviceId == service.serviceId }) "連携済み" else "未連携")
            }
        }
    }
}

@Composable
private fun UpdatePage(versionInfo: VersionInfo?, onRefresh: () -> Unit) {
    val context = LocalContext.current
    Text("インストール済み: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    if (versionInfo == null) {
        Text("最新版の情報を取得できていません")
    } else {
        Text("最新版: ${versionInfo.latestVersion} (${versionInfo.latestVersionCode})")
        // Only a strictly higher code offers the update; an equal or lower code reads as up to
        // date.
        Text(if (versionInfo.latestVersionCode > BuildConfig.VERSION_CODE) "新しいバージョンがあります" else "最新の状態です")
        if (versionInfo.requiredUpdate) Text("必須アップデート", color = MaterialTheme.colorScheme.error)
        if (versionInfo.releaseNotes.isNotBlank()) Text(versionInfo.releaseNotes)
        // The download button appears only for a non-blank URL, which is handed to openInBrowser.
        if (versionInfo.apkUrl.isNotBlank()) {
            Button(onClick = { openInBrowser(context, versionInfo.apkUrl) }) { Text("APKをダウンロード") }
        }
    }
    // Shown even when no version info has arrived, as the way to retry the fetch.
    TextButton(onClick = onRefresh) { Text("確認") }
}
