/*
 * Holds one day's revenue and tips; every field has a default.
 */
package ir.lannetor.barberowner.data

data class DailyRevenue(
    val date: String = "",
    val dateFa: String? = null,
    val revenue: MobileMoney = MobileMoney(),
    val tips: MobileMoney = MobileMoney()
)
