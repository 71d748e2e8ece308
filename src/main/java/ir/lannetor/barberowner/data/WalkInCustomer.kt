/*
 * Holds a customer's id and name, with email and phone optional.
 */
package ir.lannetor.barberowner.data

data class WalkInCustomer(
    val id: String = "",
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
)
