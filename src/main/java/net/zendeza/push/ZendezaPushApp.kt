/*
 * Hosts the app's whole UI and turns launch intents into requests it can act on. Notification and
 * widget intents become a PendingOpenRequest or a PendingStartDestination. ZendezaPushApp handles
 * each in its own LaunchedEffect, then reports it consumed through a callback so the caller can
 * clear it. One LocalStore, one PushApiClient and one AppLists are remembered for the composition
 * and shared by every screen. Screens write to the store and then reload AppLists. A push-update
 * receiver stays registered while the composition lives.
 */
package net.zendeza.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zendeza.push.data.LinkedServiceAccount
import net.zendeza.push.data.LocalStore
import net.zendeza.push.data.PushApiClient
import net.zendeza.push.data.PushNotificationItem
import net.zendeza.push.data.PushSettings
import net.zendeza.push.data.ThreadSubscription
import net.zendeza.push.fcm.NotificationHelper

/**
 * Reads the thread that a notification or a widget row asks to open; null without a URL.
 */
fun Intent.toPendingOpenRequest(): PendingOpenRequest? {
    // A missing or whitespace-only URL gives null, so an intent that carries only a service id
    // opens nothing.
    val url = getStringExtra("open_url")?.takeIf { it.isNotBlank() } ?: return null
    // A missing service id becomes empty text, so the request still opens the URL.
    return PendingOpenRequest(serviceId = getStringExtra("service_id").orEmpty(), url = url)
}

/**
 * Any value of the start-screen extra makes a destination, even an unknown one; ZendezaPushApp
 * maps unknown values to Home.
 */
fun Intent.toStartDestination(): PendingStartDestination? =
    getStringExtra(MainActivity.EXTRA_START_SCREEN)?.let(::PendingStartDestination)

/**
 * Opens a URL in the browser.
 */
internal fun openInBrowser(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * The lists every screen shows, loaded from one store and reloaded after each change.
 */
internal class AppLists(
    val store: LocalStore,
    val notifications: MutableState<List<PushNotificationItem>>,
    val threadSubscriptions: MutableState<List<ThreadSubscription>>,
    val settings: MutableState<List<PushSettings>>,
    val accounts: MutableState<List<LinkedServiceAccount>>,
) {
    /**
     * These setters let a caller that already holds a new list replace just that list, instead of
     * rereading all four from the store.
     */
    val onNotificationsChanged: (List<PushNotificationItem>) -> Unit = { notifications.value = it }
    val onThreadSubscriptionsChanged: (List<ThreadSubscription>) -> Unit = { threadSubscriptions.value = it }

    /**
     * Reads all four lists from the store on the calling thread. Call it after a store write so
     * that every screen shows the same data as the store.
     */
    fun reload() {
        notifications.value = store.notifications()
        threadSubscriptions.value = store.threadSubscriptions()
        settings.value = store.settings()
        accounts.value = store.linkedAccounts()
    }
}

/**
 * Tabs over a pager; a tap scrolls the pager through scrollTo in the tabs' own scope.
 */
@Composable
internal fun PagerTabs(pagerState: PagerState, labels: List<String>, scrollTo: suspend CoroutineScope.(Int) -> Unit) {
    // This scope belongs to the tab row, so a scroll still running is cancelled when the row
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The selected tab follows currentPage, so a swipe on the pager also moves the indicator.
    PrimaryTabRow(selectedTabIndex = pagerState.currentPage) {
        labels.forEachIndexed { index, label ->
            Tab(
                selected = pagerState.currentPage == index,
                onClick = { scope.launch { scrollTo(index) } },
                text = { Text(label) },
            )
        }
    }
}

/**
 * Root composable. It picks the screen, applies start destinations and open requests exactly once
 * each, and shares one store and one set of lists with all four screens.
 */
@Composable
fun ZendezaPushApp(
    openRequest: PendingOpenRequest?,
    onOpenRequestConsumed: () -> Unit,
    startDestination: PendingStartDestination?,
    onStartDestinationConsumed: () -> Unit,
) {
    val context = LocalContext.current
    // Old read notifications are cleaned up once, before AppLists first reads the store, so they
    // are never shown; MainActivityTest has a read entry 40 days old disappear.
    val store = remember { LocalStore(context).also { it.cleanupOldReadNotifications() } }
    val client = remember { PushApiClient() }
    val lists = remember {
        AppLists(
            store,
            mutableStateOf(store.notifications()),
            mutableStateOf(store.threadSubscriptions()),
            mutableStateOf(store.settings()),
            mutableStateOf(store.linkedAccounts()),
        )
    }
    // The tab survives recreation because it is saveable; the highlight uses plain remember and is
    // lost.
    var screen by rememberSaveable { mutableStateOf(Screen.Home) }
    var highlighted by remember { mutableStateOf<PendingOpenRequest?>(null) }
    // The settings pager state lives here rather than in SettingsScreen, so the start-destination
    // effect can move it to the Add page.
    val settingsPagerState = rememberPagerState { SettingsPage.entries.size }
    val scope = rememberCoroutineScope()

    // Remembered once, so it keeps the first store, lists and context. It marks the thread opened
    // and reloads before leaving for the browser, so the read state is already current when the
    // user returns.
    val openThreadUrl: (String, String) -> Unit = remember {
        { serviceId, url ->
            store.markThreadOpened(serviceId, url)
            lists.reload()
            openInBrowser(context, url)
        }
    }

    // Keyed on context: a new context unregisters the old receiver and registers a new one.
    // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
    DisposableEffect(context) {
        val receiver = zendezaPushReceiver(store, lists.notifications, lists.threadSubscriptions)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(NotificationHelper.ACTION_PUSH_UPDATED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // This call's result is the effect's dispose result, so unregistering happens when the
        // effect leaves composition.
        unregisterReceiverOnDispose(this, context, receiver)
    }

    // The result is ignored; the app behaves the same whether or not the permission is granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        // The notification permission is requested at runtime only from API 33. The Unit key means
        // it is asked once per composition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // A LaunchedEffect reruns only when its key changes. The consumed callback lets the caller
    // reset the key to null, so the same destination can arrive again.
    LaunchedEffect(startDestination) {
        val destination = startDestination ?: return@LaunchedEffect
        screen = when (destination.screen) {
            MainActivity.START_HISTORY -> Screen.Notifications
            MainActivity.START_SETTINGS_ADD -> Screen.Settings
            MainActivity.START_DIAGNOSTICS -> Screen.Diagnostics
            else -> Screen.Home
        }
        // Settings-add also moves the settings pager to the Add page, in the outer scope rather
        // than this effect's.
        if (destination.screen == MainActivity.START_SETTINGS_ADD) {
            scope.launch { settingsPagerState.animateToSettingsPage(SettingsPage.Add.ordinal) }
        }
        onStartDestinationConsumed()
    }

    // A tap action of "direct" opens the browser at once. Any other value highlights the thread on
    // Home and marks nothing read.
    LaunchedEffect(openRequest) {
        val request = openRequest ?: return@LaunchedEffect
        if (store.notificationTapAction() == "direct") {
            openThreadUrl(request.serviceId, request.url)
        } else {
            // The lists are reloaded first so that Home shows the store's current entries when the
            // highlight lands.
            lists.reload()
            highlighted = request
            screen = Screen.Home
        }
        onOpenRequestConsumed()
    }

    // Only the primary colour comes from the app's resource; every other colour is the Material
    // default.
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(ContextCompat.getColor(context, R.color.zendeza_seed)))) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // One item per Screen entry, in declaration order, with a text label and an
                    // empty icon.
                    Screen.entries.forEach { entry ->
                        NavigationBarItem(
                            selected = screen == entry,
                            onClick = { screen = entry },
                            icon = {},
                            label = { Text(entry.label) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding)) {
                // Only the selected screen is composed. Because all screens share lists, a reload
                // after a write on one screen shows on every screen.
                when (screen) {
                    // The highlight stays set until a later open request replaces it.
                    Screen.Home -> HomeScreen(lists, client, highlighted, openThreadUrl)
                    Screen.Notifications -> NotificationsScreen(lists, openThreadUrl)
                    Screen.Settings -> SettingsScreen(lists, client, settingsPagerState)
                    Screen.Diagnostics -> DiagnosticsScreen(lists, client)
                }
            }
        }
    }
}
