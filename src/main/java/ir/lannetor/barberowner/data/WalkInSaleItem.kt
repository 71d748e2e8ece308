/*
 * Describes one walk-in sale line: a service name, its unit price, and a quantity defaulting to
 * one.
 */
package ir.lannetor.barberowner.data

data class WalkInSaleItem(
    val id: String = "",
    val serviceName: String = "",
    val unitPrice: MobileMoney = MobileMoney(),
    val quantity: Int = 1,
)
