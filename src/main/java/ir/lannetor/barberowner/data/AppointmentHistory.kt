/*
 * Describes one past visit; the start time and barber may be null.
 */
package ir.lannetor.barberowner.data

data class AppointmentHistory(
    val id: String = "",
    val status: String = "",
    val startAt: MobileDateTime? = null,
    val service: ServiceHistory = ServiceHistory(),
    val barber: BarberRef? = null,
)
