/*
 * Bundles one page of walk-in sales with its pagination, plus the service, customer and barber
 * lists; every field defaults to empty, and the shop audience to "BOTH".
 */
package ir.lannetor.barberowner.data

data class WalkInSaleSnapshot(
    val shopAudience: String = "BOTH",
    val items: List<WalkInSale> = emptyList(),
    val pagination: MobilePagination = MobilePagination(),
    val services: List<WalkInService> = emptyList(),
    val customers: List<WalkInCustomer> = emptyList(),
    val barbers: List<WalkInBarber> = emptyList(),
)
