/*
 * A payment whose amount and tip default to MobileMoney(); other fields default to null.
 */
package ir.lannetor.barberowner.data

data class PaymentRecord(val id: String? = null, val amount: MobileMoney = MobileMoney(), val tip: MobileMoney = MobileMoney(), val method: String? = null, val status: String? = null, val paidAt: MobileDateTime? = null)
