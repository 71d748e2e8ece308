/*
 * Holds one entry in a customer's appointment history: its times, price, discount, service and
 * barber. Every field has a default, with paymentState set to "UNPAID" and barber allowed to be
 * null.
 */
package ir.lannetor.barberowner.data

data class CustomerAppointmentHistory(
    val id: String = "",
    val status: String = "",
    val startAt: MobileDateTime? = null,
    val endAt: MobileDateTime? = null,
    val notes: String? = null,
    val price: MobileMoney = MobileMoney(),
    val discountAmount: MobileMoney = MobileMoney(),
    val paymentState: String = "UNPAID",
    val service: ServiceRef = ServiceRef(),
    val barber: BarberRef? = null,
)
