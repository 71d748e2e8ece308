/*
 * Describes one service by id, name, optional duration and price.
 */
package ir.lannetor.barberowner.data

data class ServiceRef(
    val id: String? = null,
    val name: String = "",
    val durationMinutes: Int? = null,
    val price: MobileMoney = MobileMoney(),
)
