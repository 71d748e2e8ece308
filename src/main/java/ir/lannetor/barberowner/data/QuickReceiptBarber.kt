/*
 * Holds a barber's id and name, both defaulting to empty strings.
 */
package ir.lannetor.barberowner.data

data class QuickReceiptBarber(
    val id: String = "",
    val name: String = "",
)
