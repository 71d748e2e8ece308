package ir.lannetor.barberowner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun CheckoutScreen(
    state: OwnerUiState,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onCheckout: (String) -> Unit,
    onCreatePayment: (String, Map<String, Any>) -> Unit,
    onClearReceipt: () -> Unit,
) {
    Text("CheckoutScreen")
}
