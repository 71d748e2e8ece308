/*
 * Shows the customers destination of a navigation host. When the module set contains "customers",
 * it reads the shared owner UI state and passes it to CustomersScreen with six view-model function
 * references; otherwise it shows ModuleUnavailableScreen. The module set, view model and state
 * holder are fixed at construction, and the invoke operator runs inside an AnimatedContentScope.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

internal class CustomersContent(
    private val enabledModules: Set<String>,
    private val viewModel: OwnerViewModel,
    private val stateDelegate: State<OwnerUiState>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        if (enabledModules.contains("customers")) {
            // Reading the state through the delegate during composition ties this content to
            // stateDelegate, so each new OwnerUiState value recomposes the screen.
            val state by stateDelegate
            // Each reference is remembered with viewModel as the key, so recompositions hand
            // CustomersScreen the same function objects until a different viewModel instance
            // arrives.
            val loadCustomers = remember(viewModel) { viewModel::loadCustomers }
            val loadMoreCustomers = remember(viewModel) { viewModel::loadMoreCustomers }
            val retryLastRequest = remember(viewModel) { viewModel::retryLastRequest }
            val loadCustomerDetails =
                remember(viewModel) { viewModel::loadCustomerDetails }
            val updateCustomer = remember(viewModel) { viewModel::updateCustomer }
            val clearCustomerDetails =
                remember(viewModel) { viewModel::clearCustomerDetails }
            CustomersScreen(
                state,
                loadCustomers,
                loadMoreCustomers,
                retryLastRequest,
                loadCustomerDetails,
                updateCustomer,
                clearCustomerDetails,
            )
        } else {
            ModuleUnavailableScreen("مشتریان")
        }
    }
}
