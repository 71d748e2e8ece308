package ir.lannetor.barberowner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun QueueScreen(
    state: OwnerUiState,
    loadQueue: () -> Unit,
    loadMoreQueue: () -> Unit,
    retryLastRequest: () -> Unit,
    createQueue: (Map<String, Any>) -> Unit,
    assignQueue: (String, String) -> Unit,
    callNextCustomer: () -> Unit,
    updateQueueStatus: (String, String) -> Unit,
    markAppointmentArrived: (String) -> Unit,
) {
    Text("QueueScreen")
}
