package ir.lannetor.barberowner.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CustomersScreen(
    state: OwnerUiState,
    loadCustomers: (String?) -> Unit,
    loadMoreCustomers: () -> Unit,
    retryLastRequest: () -> Unit,
    loadCustomerDetails: (String) -> Unit,
    updateCustomer: (String, Map<String, Any>) -> Unit,
    clearCustomerDetails: () -> Unit,
) {
    Text("CustomersScreen")
}
