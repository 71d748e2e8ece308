/*
 * Identifies a shop by id, name and slug, plus its audience.
 */
package ir.lannetor.barberowner.data

data class BookingShop(
    val id: String = "",
    val name: String = "",
    val slug: String = "",
    val audience: String = "BOTH",
)
