/*
 * Pairs one appointment with its history entries; both parts have defaults, so it can be built
 * without arguments.
 */
package ir.lannetor.barberowner.data

data class AppointmentDetails(
    val appointment: Appointment = Appointment(),
    val history: List<AppointmentHistory> = emptyList(),
)
