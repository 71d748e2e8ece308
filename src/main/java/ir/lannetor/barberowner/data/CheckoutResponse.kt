/*
 * Bundles a checkout result: the appointment, its totals, shop details and payment records,
 * defaulting to empty values.
 */
package ir.lannetor.barberowner.data

data class CheckoutResponse(
    val appointment: Appointment? = null,
    val totals: CheckoutTotals = CheckoutTotals(),
    val payment: PaymentRecord? = null,
    val shop: CheckoutShop = CheckoutShop(),
    val payments: List<PaymentRecord> = emptyList()
)
