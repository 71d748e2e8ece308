/*
 * Paging state whose defaults describe one empty first page of twenty.
 */
package ir.lannetor.barberowner.data

data class MobilePagination(val page: Int = 1, val pageSize: Int = 20, val total: Int = 0, val totalPages: Int = 1, val hasNext: Boolean = false, val hasPrevious: Boolean = false)
