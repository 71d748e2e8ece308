/*
 * Bundles a dashboard summary, next appointment, paged appointments and queue, and active barbers;
 * all fields default, so a no-argument instance builds.
 */
package ir.lannetor.barberowner.data

data class DashboardResponse(
    val date: MobileDateTime? = null,
    val summary: DashboardSummary = DashboardSummary(),
    val nextAppointment: Appointment? = null,
    val appointments: MobilePage<Appointment> = MobilePage(),
    val queue: MobilePage<QueueEntry> = MobilePage(),
    val activeBarbers: List<ActiveBarber> = emptyList()
)
