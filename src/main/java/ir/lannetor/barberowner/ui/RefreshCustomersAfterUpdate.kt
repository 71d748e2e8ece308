package ir.lannetor.barberowner.ui

import ir.lannetor.barberowner.data.CustomerCrmResponse

private suspend fun refreshCustomersAfterUpdate(model: OwnerViewModel, updated: CustomerCrmResponse) {
    // A blank query is sent as null; always reloads page one, 20 items.
    val customers = model.repository.customers(model.customerQuery.takeIf { it.isNotBlank() }, 1, 20).getOrThrow()
    // selectedCustomer takes the passed-in record, not a refetched one.
    model.mutableState.value = model.mutableState.value.copy(
        customers = customers.items,
        customersPagination = customers.pagination,
        selectedCustomer = updated,
        isRefreshing = false
    )
}
