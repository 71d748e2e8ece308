/*
 * Describes a bookable service with a duration in minutes and a price.
 */
package ir.lannetor.barberowner.data

data class BookingService(
    val id: String = "",
    val name: String = "",
    val category: String? = null,
    val audience: String = "BOTH",
    val durationMinutes: Int = 0,
    val price: MobileMoney = MobileMoney(),
)
