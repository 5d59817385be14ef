/*
 * Hosts the Compose app and turns each incoming intent into a pending open request and a start
 * destination. ZendezaPushApp reads these values and then clears them through its consumed
 * callbacks. onCreate handles the launch intent, and onNewIntent handles later intents delivered
 * to the running activity.
 */
package net.zendeza.push

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting these recomposes ZendezaPushApp; its consumed callbacks reset them
     * to null so each request is handled once.
     */
    private val pendingOpenRequest: MutableState<PendingOpenRequest?> = mutableStateOf(null)
    private val pendingStartDestination: MutableState<PendingStartDestination?> = mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are set before setContent, so the first composition already sees the launch
        // request.
        pendingOpenRequest.value = intent.toPendingOpenRequest()
        pendingStartDestination.value = intent.toStartDestination()
        setContent {
            ZendezaPushApp(
                openRequest = pendingOpenRequest.value,
                onOpenRequestConsumed = { pendingOpenRequest.value = null },
                startDestination = pendingStartDestination.value,
                onStartDestinationConsumed = { pendingStartDestination.value = null },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's stored intent, so later getIntent calls return this intent
        // rather than the launch intent.
        setIntent(intent)
        // Overwrites any unconsumed value, so the newest intent wins. Either value may become
        // null.
        pendingOpenRequest.value = intent.toPendingOpenRequest()
        pendingStartDestination.value = intent.toStartDestination()
    }

    /**
     * Key and accepted values of the start-screen intent extra.
     */
    companion object {
        const val EXTRA_START_SCREEN = "start_screen"
        const val START_HOME = "home"
        const val START_HISTORY = "history"
        const val START_SETTINGS_ADD = "settings_add"
        const val START_DIAGNOSTICS = "diagnostics"
    }
}
