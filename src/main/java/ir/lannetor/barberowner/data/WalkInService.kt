/*
 * Describes a service by name, price and duration in minutes, with an audience string defaulting
 * to "BOTH".
 */
package ir.lannetor.barberowner.data

data class WalkInService(
    val id: String = "",
    val name: String = "",
    val audience: String = "BOTH",
    val price: MobileMoney = MobileMoney(),
    val durationMinutes: Int = 0,
)
