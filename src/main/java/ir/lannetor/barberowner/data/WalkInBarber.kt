/*
 * Holds a barber's ids, name, service ids, optional reason and availability, which defaults to
 * true.
 */
package ir.lannetor.barberowner.data

data class WalkInBarber(
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val serviceIds: List<String> = emptyList(),
    val available: Boolean = true,
    val reason: String? = null,
)
