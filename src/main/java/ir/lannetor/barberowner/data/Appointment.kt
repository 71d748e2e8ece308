/*
 * Models a booked appointment with its customer, service, optional barber, times, status, price,
 * discount and payment state.
 */
package ir.lannetor.barberowner.data

/**
 * Payment state defaults to UNPAID, while status defaults to an empty string.
 */
data class Appointment(
    val id: String = "",
    val customer: CustomerRef = CustomerRef(),
    val service: ServiceRef = ServiceRef(),
    val barber: BarberRef? = null,
    val startAt: MobileDateTime? = null,
    val endAt: MobileDateTime? = null,
    val status: String = "",
    val price: MobileMoney = MobileMoney(),
    val discountAmount: MobileMoney = MobileMoney(),
    val paymentState: String = "UNPAID",
) {
    val customerName: String get() = customer.name
    val serviceName: String get() = service.name
    /**
     * This is null when no barber is assigned, unlike the two names above.
     */
    val barberName: String? get() = barber?.name
}
