/*
 * Shows the in-person queue destination on the same pattern as the customers destination. When the
 * module set contains "queue", it reads the shared owner UI state and passes it to QueueScreen
 * with eight view-model function references for loading, paging, retrying, creating, assigning,
 * calling the next customer, changing queue status and marking arrivals; otherwise it shows
 * ModuleUnavailableScreen.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

internal class QueueContent(
    private val enabledModules: Set<String>,
    private val viewModel: OwnerViewModel,
    private val stateDelegate: State<OwnerUiState>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The check is an exact, case-sensitive string match against the set, so the module key
        // must be spelled "queue" to enable this screen.
        if (enabledModules.contains("queue")) {
            val state by stateDelegate
            // Keying remember on viewModel keeps these callbacks stable across recompositions, so
            // QueueScreen does not receive new lambdas on every state change.
            val loadQueue = remember(viewModel) { viewModel::loadQueue }
            val loadMoreQueue = remember(viewModel) { viewModel::loadMoreQueue }
            val retryLastRequest = remember(viewModel) { viewModel::retryLastRequest }
            val createQueue = remember(viewModel) { viewModel::createQueue }
            val assignQueue = remember(viewModel) { viewModel::assignQueue }
            val callNextCustomer =
                remember(viewModel) { viewModel::callNextCustomer }
            val updateQueueStatus = remember(viewModel) { viewModel::updateQueueStatus }
            val markAppointmentArrived =
                remember(viewModel) { viewModel::markAppointmentArrived }
            QueueScreen(
                state,
                loadQueue,
                loadMoreQueue,
                retryLastRequest,
                createQueue,
                assignQueue,
                callNextCustomer,
                updateQueueStatus,
                markAppointmentArrived,
            )
        } else {
            // This fallback receives a fixed label and none of the state or callbacks.
            ModuleUnavailableScreen("صف حضوری")
        }
    }
}
