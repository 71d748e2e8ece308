package ir.lannetor.barberowner.ui

import ir.lannetor.barberowner.data.Expense

private suspend fun voidExpenseAndReload(model: OwnerViewModel, expense: Expense) {
    // Failure throws before the state update, so isRefreshing keeps its value.
    val expenses = model.repository.expenses(page = 1, perPage = 20).getOrThrow()
    model.mutableState.value = model.mutableState.value.copy(
        expenses = expenses.items,
        expensesPagination = expenses.pagination,
        isRefreshing = false
    )
}
