/*
 * Counts a customer's appointments and walk-ins; lastVisitAt stays null when unset.
 */
package ir.lannetor.barberowner.data

data class CustomerVisitSummary(
    val appointmentCount: Int = 0,
    val completedAppointmentCount: Int = 0,
    val walkInVisitCount: Int = 0,
    val lastVisitAt: MobileDateTime? = null,
)
