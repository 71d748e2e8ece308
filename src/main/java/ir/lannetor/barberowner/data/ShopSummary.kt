/*
 * Holds a shop's id, name, and optional address and timezone.
 */
package ir.lannetor.barberowner.data

data class ShopSummary(
    val id: String = "",
    val name: String = "",
    val address: String? = null,
    val timezone: String? = null,
)
