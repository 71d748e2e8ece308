/*
 * Groups the money amounts of one checkout, each defaulting to a fresh MobileMoney().
 */
package ir.lannetor.barberowner.data

/**
 * paymentState is free text rather than an enum, and starts as "UNPAID" when no value is given.
 */
data class CheckoutTotals(
    val servicePrice: MobileMoney = MobileMoney(),
    val discountAmount: MobileMoney = MobileMoney(),
    val serviceTotal: MobileMoney = MobileMoney(),
    val servicePaid: MobileMoney = MobileMoney(),
    val tipTotal: MobileMoney = MobileMoney(),
    val totalPaid: MobileMoney = MobileMoney(),
    val finalTotal: MobileMoney = MobileMoney(),
    val balanceDue: MobileMoney = MobileMoney(),
    val paymentState: String = "UNPAID"
)
