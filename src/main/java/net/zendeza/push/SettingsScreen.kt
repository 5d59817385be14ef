/*
 * Builds the settings pager: adding threads from pasted URLs, per-service notification and mute
 * settings, the registered-thread list, and linked server accounts. Most actions follow one
 * pattern. They call PushApiClient or change LocalStore, then call lists.reload or a change
 * callback so AppLists shows what the store holds, and put failure text in a page-local message
 * state. Thread URLs pass through parseThreadTarget and resolveThreadPreviews into
 * ThreadRegistrationPreview rows, which the Add page edits by index and registers one by one.
 * SettingsScreen takes its PagerState from the caller, so the selected tab is held outside it.
 */
package net.zendeza.push

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.launch
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.PushSettings
import net.zendeza.push.data.ServiceConfigs
import net.zendeza.push.data.ThreadSubscription
import net.zendeza.push.widget.ZendezaWidgetData

/**
 * Replaces the settings of the updated service and hands the whole list on.
 */
internal fun updateServiceSetting(
    settings: List<PushSettings>,
    onSettingsChanged: (List<PushSettings>) -> Unit,
    updated: PushSettings,
) {
    // Entries are matched by serviceId and every match is replaced. An updated value whose service
    // is not in the list leaves the list unchanged, though the callback still runs.
    onSettingsChanged(settings.map { if (it.serviceId == updated.serviceId) updated else it })
}

/**
 * Fetches the subscriptions of every enabled account with a device auth token into the store, and
 * tells in threadMessage how many came or why one failed.
 */
internal suspend fun refreshThreadSubscriptions(
    accounts: List<LinkedServiceAccount>,
    onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit,
    store: LocalStore,
    threadMessage: MutableState<String?>,
    client: PushApiClient,
) {
    // Disabled accounts and accounts without a device auth token are skipped. With none left, only
    // the message is set and no callback runs.
    val targets = accounts.filter { it.enabled && it.deviceAuthToken != null }
    if (targets.isEmpty()) {
        threadMessage.value = "連携済みのアカウントがありません"
        return
    }
    var count = 0
    var error: String? = null
    // Accounts are fetched one after another. Each success replaces that service's subscriptions
    // in the store and adds to the count; each failure overwrites error.
    targets.forEach { account ->
        client.fetchThreadSubscriptions(account)
            .onSuccess {
                store.saveThreadSubscriptionsForService(account.serviceId, it)
                count += it.size
            }
            .onFailure { error = it.message ?: "取得できませんでした" }
    }
    // Read back from the store, so the callback gets subscriptions of every service, including
    // those not refreshed here.
    onThreadSubscriptionsChanged(store.threadSubscriptions())
    // Any failure wins: the last failure's text is shown instead of the count, even when other
    // accounts succeeded.
    threadMessage.value = error ?: "${count}件のスレッドを取得しました"
}

/**
 * Reads a thread URL: the host's first label is the board, the rest of the host the service (an
 * unknown one as customServer), and a numeric path segment the thread (none: the whole board, -1).
 */
internal fun parseThreadTarget(line: String): ParsedThreadTarget? {
    // Surrounding blanks are trimmed. Text that URI rejects, or a URI without a host such as a
    // bare path, gives null.
    val uri = runCatching { URI(line.trim()) }.getOrNull() ?: return null
    val host = uri.host?.lowercase() ?: return null
    // The service is looked up from the host after its first dot; an unknown service makes the
    // whole line unreadable.
    val service = ServiceConfigs.fromHostInput(host.substringAfter('.', "")) ?: return null
    // Example: host board.service-host with path /read/123/ gives board "board", the service found
    // for "service-host" and thread 123. A path without an all-digit segment, or a number too
    // large for Int, gives -1. customServer stays empty for a built-in service; otherwise it holds
    // that service's display name.
    return ParsedThreadTarget(
        serviceKey = service.serviceId,
        customServer = if (service in ServiceConfigs.services) "" else service.displayName,
        boardName = host.substringBefore('.'),
        threadNumber = uri.path.orEmpty().split('/').firstOrNull { it.matches(Regex("\\d+")) }?.toIntOrNull() ?: -1,
    )
}

/**
 * Turns each non-blank input line into a ThreadRegistrationPreview, in input order, resolving
 * lines one after another. Unreadable lines and services without a linked account get an error
 * preview and no network call. Only a successful resolveThread attaches the subscription and
 * preselects the row, so the Add page's checkbox and register button act only on those rows.
 */
internal suspend fun resolveThreadPreviews(
    input: String,
    accounts: List<LinkedServiceAccount>,
    client: PushApiClient,
): List<ThreadRegistrationPreview> =
    input.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { line ->
        val target = parseThreadTarget(line)
            ?: return@map ThreadRegistrationPreview(ServiceConfigs.services.first(), line, -1, errorMessage = "スレッドのURLとして読めません")
        // A custom server is looked up again by the display name parseThreadTarget stored; if that
        // fails, find by service key is used.
        val service = target.customServer.takeIf { it.isNotEmpty() }?.let(ServiceConfigs::fromHostInput)
            ?: ServiceConfigs.find(target.serviceKey)
        val preview = ThreadRegistrationPreview(service, target.boardName, target.threadNumber)
        // The first account of that service is used whether or not it is enabled.
        val account = accounts.firstOrNull { it.serviceId == service.serviceId }
            ?: return@map preview.copy(errorMessage = "${service.displayName} のアカウントが連携されていません")
        client.resolveThread(account, target.boardName, target.threadNumber).fold(
            onSuccess = { preview.copy(subscription = it, selected = true) },
            onFailure = { preview.copy(errorMessage = it.message ?: "スレッドを確認できませんでした") },
        )
    }

/**
 * Builds a new list with one element replaced, so assigning value triggers recomposition. An index
 * outside the list changes nothing.
 */
private fun MutableState<List<ThreadRegistrationPreview>>.update(index: Int, preview: ThreadRegistrationPreview) {
    value = value.mapIndexed { i, item -> if (i == index) preview else item }
}

@Composable
internal fun SettingsScreen(lists: AppLists, client: PushApiClient, pagerState: PagerState) {
    Column(Modifier.fillMaxSize()) {
        PagerTabs(pagerState, SettingsPage.entries.map { it.label }) { pagerState.animateToSettingsPage(it) }
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (SettingsPage.entries[page]) {
                    SettingsPage.Add -> AddThreadsPage(lists, client)
                    SettingsPage.Notice -> NoticePage(lists)
                    SettingsPage.Threads -> ThreadsPage(lists, client)
                    SettingsPage.Servers -> ServersPage(lists, client)
                }
            }
        }
    }
}

@Composable
private fun AddThreadsPage(lists: AppLists, client: PushApiClient) {
    val scope = rememberCoroutineScope()
    var input by remember { mutableStateOf("") }
    val previews = remember { mutableStateOf(emptyList<ThreadRegistrationPreview>()) }
    OutlinedTextField(
        value = input,
        onValueChange = { input = it },
        label = { Text("スレッドのURL（1行に1つ）") },
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    // Each press replaces all previews, dropping earlier registered and error states.
    Button(onClick = { scope.launch { previews.value = resolveThreadPreviews(input, lists.accounts.value, client) } }) {
        Text("確認")
    }
    previews.value.forEachIndexed { index, preview ->
        Card(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only resolved rows not yet registered can be toggled.
                Checkbox(
                    checked = preview.selected,
                    onCheckedChange = { previews.update(index, preview.copy(selected = it)) },
                    enabled = preview.subscription != null && !preview.registered,
                )
                Column {
                    // Without a resolved subscription, the row shows board and thread number. An
                    // unreadable line shows the raw line as board with -1.
                    Text(preview.subscription?.let(ZendezaWidgetData::subscriptionTitle) ?: "${preview.boardName} #${preview.threadNumber}")
                    Text("${preview.service.displayName} / ${preview.boardName}", style = MaterialTheme.typography.labelMedium)
                    preview.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    if (preview.registering) Text("登録中...")
                    if (preview.registered) Text("登録しました")
                }
            }
        }
    }
    // Enabled under the same conditions the loop below registers under, except that the loop also
    // needs a linked account.
    Button(
        enabled = previews.value.any { it.selected && it.subscription != null && !it.registered },
        onClick = {
            scope.launch {
                // Each row is reread from previews.value, since earlier updates replace the list.
                // A row skipped for lacking an account stays as it was, with no message.
                previews.value.indices.forEach { index ->
                    val preview = previews.value[index]
                    if (!preview.selected || preview.subscription == null || preview.registered) return@forEach
                    val account = lists.accounts.value.firstOrNull { it.serviceId == preview.service.serviceId } ?: return@forEach
                    previews.update(index, preview.copy(registering = true))
                    val result = client.subscribeThread(account, preview.boardName, preview.threadNumber)
                    result.onSuccess { lists.store.saveThreadSubscription(it) }
                    // Built from the copy taken before registering was set, so registering returns
                    // to its earlier value; the error message is cleared on success.
                    previews.update(
                        index,
                        preview.copy(registered = result.isSuccess, errorMessage = result.exceptionOrNull()?.message),
                    )
                }
                // One reload after all rows, once each success has been saved to the store.
                lists.reload()
            }
        },
    ) { Text("登録") }
}

@Composable
private fun NoticePage(lists: AppLists) {
    val store = lists.store
    // Held locally and read back from the store after each save, so the chip shows the stored
    // value.
    var tapAction by remember { mutableStateOf(store.notificationTapAction()) }
    // Edits are saved, then lists.settings is reloaded from the store rather than set to the
    // edited list.
    val updater = ServiceSettingUpdater(lists.settings.value) {
        store.saveSettings(it)
        lists.settings.value = store.settings()
    }
    Text("通知をタップしたとき", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("home" to "ホームで表示", "direct" to "直接開く").forEach { (action, label) ->
            FilterChip(
                selected = tapAction == action,
                onClick = {
                    store.saveNotificationTapAction(action)
                    tapAction = store.notificationTapAction()
                },
                label = { Text(label) },
            )
        }
    }
    lists.settings.value.forEach { setting ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(ServiceConfigs.find(setting.serviceId).displayName, style = MaterialTheme.typography.titleMedium)
                // Each switch or editor hands the updater a copy of this service's settings with
                // one field changed.
                SwitchRow("返信", setting.replyEnabled) { updater(setting.copy(replyEnabled = it)) }
                SwitchRow("自分のスレッド", setting.ownThreadEnabled) { updater(setting.copy(ownThreadEnabled = it)) }
                SwitchRow("登録スレッド", setting.favoriteThreadEnabled) { updater(setting.copy(favoriteThreadEnabled = it)) }
                SwitchRow("管理", setting.adminEnabled) { updater(setting.copy(adminEnabled = it)) }
                SwitchRow("お知らせ", setting.systemEnabled) { updater(setting.copy(systemEnabled = it)) }
                MuteEditor(
                    setting.muteMode,
                    setting.muteStartTime,
                    setting.muteEndTime,
                ) { mode, start, end -> updater(setting.copy(muteMode = mode, muteStartTime = start, muteEndTime = end)) }
                NumberField("同じスレッドの再通知を止める（分）", setting.repeatMuteMinutes) {
                    updater(setting.copy(repeatMuteMinutes = it))
                }
            }
        }
    }
}

@Composable
private fun ThreadsPage(lists: AppLists, client: PushApiClient) {
    val store = lists.store
    val scope = rememberCoroutineScope()
    val threadMessage = remember { mutableStateOf<String?>(null) }
    Button(onClick = {
        scope.launch {
            // The result text lands in threadMessage, shown below the button.
            refreshSettingsThreadSubscriptions(lists.accounts.value, lists.onThreadSubscriptionsChanged, store, threadMessage, client)
        }
    }) { Text("更新") }
    threadMessage.value?.let { Text(it) }
    // Every subscription is listed here, hidden ones included.
    if (lists.threadSubscriptions.value.isEmpty()) Text("登録したスレッドはありません")
    lists.threadSubscriptions.value.forEach { subscription ->
        val account = lists.accounts.value.firstOrNull { it.serviceId == subscription.serviceId }
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(ZendezaWidgetData.subscriptionTitle(subscription), style = MaterialTheme.typography.titleMedium)
                Text(ZendezaWidgetData.threadBoardLabel(subscription), style = MaterialTheme.typography.labelMedium)
                // Mute changes are stored by service, board and thread number, then the lists
                // reload.
                MuteEditor(subscription.muteMode, subscription.muteStartTime, subscription.muteEndTime) { mode, start, end ->
                    store.saveThreadSubscriptionSettings(subscription.serviceId, subscription.boardName, subscription.threadNumber, mode, start, end)
                    lists.reload()
                }
                Text(
                    when {
                        // A not_found status takes precedence over the check time; with neither,
                        // the page counts as unchecked.
                        subscription.pageStatus == "not_found" -> "ページが見つかりません"
                        subscription.pageCheckedAt != null -> "確認 ${ZendezaWidgetData.lineDateLabel(subscription.pageCheckedAt)}"
                        else -> "ページ未確認"
                    }
                )
                Row {
                    TextButton(onClick = {
                        scope.launch {
                            // On success, the status and the current time as an ISO-8601 instant
                            // string are saved. The lists reload whether or not the check
                            // succeeded.
                            client.checkThreadPage(subscription.url).onSuccess {
                                store.saveThreadSubscription(
                                    subscription.copy(pageStatus = it.status, pageCheckedAt = Instant.now().toString())
                                )
                            }
                            lists.reload()
                        }
                    }) { Text("ページ確認") }
                    // Unsubscribe needs an account linked for the subscription's service.
                    if (account != null) {
                        TextButton(onClick = {
                            scope.launch {
                                unsubscribeThreadAndRefresh(client, account, subscription, store, lists.onThreadSubscriptionsChanged)
                            }
                        }) { Text("解除") }
                    }
                }
            }
        }
    }
}

@Composable
private fun ServersPage(lists: AppLists, client: PushApiClient) {
    val store = lists.store
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Browser-setup results and linking results are kept in separate states and shown in different
    // places.
    val selfSkipMessage = remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var selectedServiceId by remember { mutableStateOf(ServiceConfigs.selectableServices.first().serviceId) }
    var message by remember { mutableStateOf<String?>(null) }
    // Shared by both linking paths: the returned account is saved, the lists reload and a success
    // message is set.
    val onLinked: (LinkedServiceAccount) -> Unit = {
        store.saveLinkedAccount(it)
        lists.reload()
        message = "${it.displayName} と連携しました"
    }

    lists.accounts.value.forEach { account ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(account.displayName, style = MaterialTheme.typography.titleMedium)
                        Text(account.apiBaseUrl.orEmpty(), style = MaterialTheme.typography.labelMedium)
                    }
                    // Toggling saves a copy with enabled changed; refreshThreadSubscriptions skips
                    // disabled accounts.
                    Switch(checked = account.enabled, onCheckedChange = {
                        store.saveLinkedAccount(account.copy(enabled = it))
                        lists.reload()
                    })
                }
                Row {
                    // requestSelfSkipLink gets a callback that opens the link it supplies with
                    // openInBrowser.
                    TextButton(onClick = {
                        scope.launch { requestSelfSkipLink(client, account, selfSkipMessage) { openInBrowser(context, it) } }
                    }) { Text("ブラウザで設定") }
                    // Removes the account from the store only; no client call is made here.
                    TextButton(onClick = {
                        store.removeLinkedAccount(account.serviceId)
                        lists.reload()
                    }) { Text("削除") }
                }
            }
        }
    }
    selfSkipMessage.value?.let { Text(it) }

    Text("連携コードで連携", style = MaterialTheme.typography.titleMedium)
    OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("連携コード") }, singleLine = true)
    // A blank code only sets a message. Otherwise the trimmed code is sent with the FCM token,
    // device id and app version, and a missing token is sent as an empty string.
    Button(onClick = {
        if (code.isBlank()) {
            message = "連携コードを入力してください"
        } else {
            scope.launch {
                message = "連携中..."
                client.verifyLinkCode(code.trim(), store.fcmToken().orEmpty(), store.deviceId(), BuildConfig.VERSION_NAME)
                    .onSuccess(onLinked)
                    .onFailure { message = it.message ?: "連携できませんでした" }
            }
        }
    }) { Text("連携") }

    Text("コードなしでこの端末を登録", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip shows as selected only while the host field is blank, because a typed host takes
        // priority over the chip.
        ServiceConfigs.selectableServices.forEach { service ->
            FilterChip(
                selected = host.isBlank() && selectedServiceId == service.serviceId,
                onClick = { selectedServiceId = service.serviceId },
                label = { Text(service.displayName) },
            )
        }
    }
    OutlinedTextField(value = host, onValueChange = { host = it }, label = { Text("サーバーのホスト名（任意）") }, singleLine = true)
    // A host that fromHostInput cannot read stops with a message before any network call.
    Button(onClick = {
        val service = if (host.isBlank()) ServiceConfigs.find(selectedServiceId) else ServiceConfigs.fromHostInput(host)
        if (service == null) {
            message = "ホスト名を確認してください"
        } else {
            scope.launch {
                message = "登録中..."
                client.registerPublicDevice(service, store.fcmToken().orEmpty(), store.deviceId(), BuildConfig.VERSION_NAME)
                    .onSuccess(onLinked)
                    .onFailure { message = it.message ?: "登録できませんでした" }
            }
        }
    }) { Text("この端末を登録") }
    // One message line serves both linking forms, showing progress, success or failure text.
    message?.let { Text(it) }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Mute mode off / time / all_day; the start and end times are edited in time mode and handed on
 * once they read as H:mm.
 */
@Composable
private fun MuteEditor(mode: String, start: String, end: String, onChange: (String, String, String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Picking a mode passes the current start and end unchanged together with the new mode.
        listOf("off" to "ミュートなし", "time" to "時間指定", "all_day" to "終日ミュート").forEach { (value, label) ->
            FilterChip(selected = mode == value, onClick = { onChange(value, start, end) }, label = { Text(label) })
        }
    }
    if (mode == "time") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TimeField("開始", start, Modifier.weight(1f)) { onChange(mode, it, end) }
            TimeField("終了", end, Modifier.weight(1f)) { onChange(mode, start, it) }
        }
    }
}

@Composable
private fun TimeField(label: String, value: String, modifier: Modifier, onChange: (String) -> Unit) {
    // Keyed on value, so the local text resets whenever a new value arrives from outside, while
    // half-typed text stays local.
    var text by remember(value) { mutableStateOf(value) }
    // Only text of one or two digits, a colon and two digits is passed on, such as 7:30 or 23:00;
    // 7: or 730 stay local.
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            if (Regex("\\d{1,2}:\\d{2}").matches(it)) onChange(it)
        },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
}

@Composable
private fun NumberField(label: String, value: Int, onChange: (Int) -> Unit) {
    // Keyed on value like TimeField. Text that is not an Int, including blank or too-large input,
    // stays local, while a leading minus sign parses and is passed on.
    var text by remember(value) { mutableStateOf(value.toString()) }
    OutlinedTextField(
        value = text,
        onValueChange = {
            text = it
            it.toIntOrNull()?.let(onChange)
        },
        label = { Text(label) },
        singleLine = true,
    )
}
