/*
 * Bundles one shop with lists of customers, services and barbers for booking.
 */
package ir.lannetor.barberowner.data

data class BookingOptions(
    val shop: BookingShop = BookingShop(),
    val customers: List<CustomerRef> = emptyList(),
    val services: List<BookingService> = emptyList(),
    val barbers: List<BookingBarber> = emptyList(),
)
