/*
 * Describes one service line; quantity defaults to one, not zero.
 */
package ir.lannetor.barberowner.data

data class CustomerWalkInItem(
    val id: String = "",
    val serviceName: String = "",
    val unitPrice: MobileMoney = MobileMoney(),
    val quantity: Int = 1,
)
