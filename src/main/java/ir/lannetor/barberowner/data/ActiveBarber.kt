/*
 * Describes a barber. Every field has a default, so it can be built with no arguments.
 */
package ir.lannetor.barberowner.data

data class ActiveBarber(
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val specialties: String? = null,
)
