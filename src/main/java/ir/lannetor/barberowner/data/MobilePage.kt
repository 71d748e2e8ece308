/*
 * Holds a generic page of T items with pagination, both empty by default, the same shape
 * ExpenseListResponse uses.
 */
package ir.lannetor.barberowner.data

data class MobilePage<T>(
    val items: List<T> = emptyList(),
    val pagination: MobilePagination = MobilePagination(),
)
