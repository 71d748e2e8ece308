/*
 * Records a walk-in sale's amounts, payment, status, times, optional customer and barber, and
 * items.
 */
package ir.lannetor.barberowner.data

/**
 * All fields have defaults, so it builds with no arguments; payment method defaults to CASH.
 */
data class WalkInSale(
    val id: String = "",
    val displayName: String = "",
    val subtotal: MobileMoney = MobileMoney(),
    val discountAmount: MobileMoney = MobileMoney(),
    val tip: MobileMoney = MobileMoney(),
    val totalAmount: MobileMoney = MobileMoney(),
    val paymentMethod: String = "CASH",
    val status: String = "",
    val paidAt: MobileDateTime? = null,
    val createdAt: MobileDateTime? = null,
    val customer: WalkInCustomer? = null,
    val barber: BarberRef? = null,
    val items: List<WalkInSaleItem> = emptyList(),
)
