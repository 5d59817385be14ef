/*
 * Returns the dispose result for an effect scope; it unregisters the given receiver when the
 * effect leaves composition.
 */
package net.zendeza.push

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

fun unregisterReceiverOnDispose(
    scope: DisposableEffectScope,
    context: Context,
    receiver: BroadcastReceiver
): DisposableEffectResult {
    return scope.onDispose {
        // runCatching swallows any exception, such as the one for a receiver that is not
        // registered, so disposal does not throw.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
