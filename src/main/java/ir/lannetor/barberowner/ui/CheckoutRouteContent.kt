/*
 * Renders the checkout destination. When the "checkout" module is in the enabled set, it reads the
 * current owner UI state and wires each CheckoutScreen callback straight to a view model method.
 * Otherwise it shows ModuleUnavailableScreen with a fixed title.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry

class CheckoutRouteContent(
    private val enabledModules: Set<String>,
    private val viewModel: OwnerViewModel,
    private val stateDelegate: State<OwnerUiState>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        if (enabledModules.contains("checkout")) {
            // Reading the State delegate inside this composable means any new state value
            // recomposes the route.
            val state by stateDelegate
            CheckoutScreen(
                state = state,
                onRefresh = viewModel::loadAppointments,
                onRetry = viewModel::retryLastRequest,
                onCheckout = viewModel::loadCheckout,
                onCreatePayment = viewModel::recordPayment,
                onClearReceipt = viewModel::clearCheckout,
            )
        } else {
            ModuleUnavailableScreen("تسویه حساب")
        }
    }
}
