/*
 * Holds one page of Expense items with its pagination; both default to empty values.
 */
package ir.lannetor.barberowner.data

data class ExpenseListResponse(
    val items: List<Expense> = emptyList(),
    val pagination: MobilePagination = MobilePagination(),
)
