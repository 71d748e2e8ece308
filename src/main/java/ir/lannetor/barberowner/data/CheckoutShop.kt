/*
 * Shop details attached to a checkout; id and name default to empty strings.
 */
package ir.lannetor.barberowner.data

data class CheckoutShop(
    val id: String = "",
    val name: String = "",
    val address: String? = null,
    val phone: String? = null,
    val timezone: String? = null
)
