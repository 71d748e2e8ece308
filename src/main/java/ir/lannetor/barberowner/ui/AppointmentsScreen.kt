package ir.lannetor.barberowner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AppointmentsScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    Text("AppointmentsScreen")
}
