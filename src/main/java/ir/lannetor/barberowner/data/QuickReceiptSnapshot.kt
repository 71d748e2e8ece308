/*
 * Groups one page of quick receipts with its pagination data and the barber list, all defaulting
 * to empty.
 */
package ir.lannetor.barberowner.data

data class QuickReceiptSnapshot(
    val items: List<QuickReceipt> = emptyList(),
    val pagination: MobilePagination = MobilePagination(),
    val barbers: List<QuickReceiptBarber> = emptyList(),
)
