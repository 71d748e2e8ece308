/*
 * Holds one barber's report figures: booking and completed counts, which default to zero, plus
 * revenue and tips as money values.
 */
package ir.lannetor.barberowner.data

data class ReportBarberPerformance(
    val barberId: String = "",
    val name: String = "",
    val bookings: Int = 0,
    val completed: Int = 0,
    val revenue: MobileMoney = MobileMoney(),
    val tips: MobileMoney = MobileMoney(),
)
