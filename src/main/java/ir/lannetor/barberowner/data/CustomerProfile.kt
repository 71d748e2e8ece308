/*
 * Holds a customer's identity and contact details. id, userId and name default to empty strings,
 * and active defaults to true.
 */
package ir.lannetor.barberowner.data

data class CustomerProfile(
    val id: String = "",
    val userId: String = "",
    val name: String = "",
    val phone: String? = null,
    val email: String? = null,
    val active: Boolean = true,
    val notes: String? = null,
    val preferences: String? = null,
    val createdAt: MobileDateTime? = null,
)
