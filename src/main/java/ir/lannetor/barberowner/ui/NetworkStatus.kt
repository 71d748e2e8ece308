/*
 * Tracks network availability for Compose and shows an offline warning card.
 * rememberNetworkAvailable seeds its state from a one-off check that the active network has
 * internet capability. It then keeps that state current through a default-network callback that
 * stays registered while the composable is in composition. OfflineBanner takes no input, so
 * callers decide when to show it, for example when that value is false.
 */
package ir.lannetor.barberowner.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ir.lannetor.barberowner.ui.theme.BarberSpacing

@Composable
fun rememberNetworkAvailable(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so a new context re-runs the initial check instead of reusing the old
    // value.
    val available = remember(context) { mutableStateOf(hasNetwork(context)) }
    DisposableEffect(context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { available.value = true }
            // After a loss the state stays true if any active network remains; unlike hasNetwork,
            // the internet capability is not checked here.
            override fun onLost(network: Network) { available.value = manager.activeNetwork != null }
        }
        // Registration failures are swallowed, for example the SecurityException thrown without
        // network-state permission, leaving the initial value in place.
        runCatching { manager.registerDefaultNetworkCallback(callback) }
        // Unregistering on dispose stops a stale callback from writing state after the composable
        // leaves or the context changes.
        onDispose { runCatching { manager.unregisterNetworkCallback(callback) } }
    }
    return available.value
}

@Composable
fun OfflineBanner(modifier: Modifier = Modifier) {
    Card(
        modifier = modifier.fillMaxWidth().padding(horizontal = BarberSpacing.Md, vertical = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Text(
            "اتصال اینترنت برقرار نیست؛ تغییرات پس از برقراری اتصال قابل ثبت است.",
            modifier = Modifier.padding(BarberSpacing.Md),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
}

private fun hasNetwork(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No active network, or no capabilities for it, counts as offline.
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
