package ir.lannetor.barberowner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun WalkInSalesScreen(
    state: OwnerUiState,
    onLoad: () -> Unit,
    onLoadMore: () -> Unit,
    onCreateSale: (Map<String, Any?>) -> Unit,
    onRetry: () -> Unit,
    onClearReceipt: () -> Unit,
) {
    Text("WalkInSalesScreen")
}
