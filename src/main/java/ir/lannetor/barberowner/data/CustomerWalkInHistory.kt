/*
 * Describes one walk-in visit with its amounts, optional barber and line items.
 */
package ir.lannetor.barberowner.data

data class CustomerWalkInHistory(
    val id: String = "",
    val displayName: String = "",
    val status: String = "",
    val createdAt: MobileDateTime? = null,
    val subtotal: MobileMoney = MobileMoney(),
    val discountAmount: MobileMoney = MobileMoney(),
    val tip: MobileMoney = MobileMoney(),
    val totalAmount: MobileMoney = MobileMoney(),
    val barber: BarberRef? = null,
    val items: List<CustomerWalkInItem> = emptyList(),
)
