/*
 * Holds dashboard counts, cancellation and no-show rates, revenue and tips; every field has a
 * default, so a no-argument instance has zero counts and rates.
 */
package ir.lannetor.barberowner.data

data class DashboardSummary(
    val totalBookings: Int = 0,
    val todayAppointments: Int = 0,
    val completedAppointments: Int = 0,
    val completedServices: Int = 0,
    val cancellations: Int = 0,
    val noShows: Int = 0,
    val cancellationRate: Double = 0.0,
    val noShowRate: Double = 0.0,
    val activeBarbers: Int = 0,
    val revenue: MobileMoney = MobileMoney(),
    val tips: MobileMoney = MobileMoney(),
    val walkInQueue: Int = 0
)
