package ir.lannetor.barberowner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun HomeScreen(state: OwnerUiState, viewModel: OwnerViewModel, onOpen: (String) -> Unit) {
    Text("HomeScreen")
}
