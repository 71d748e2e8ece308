/*
 * Holds a customer id and name, plus optional email and phone.
 */
package ir.lannetor.barberowner.data

data class CustomerRef(
    val id: String = "",
    val name: String = "",
    val email: String? = null,
    val phone: String? = null,
)
