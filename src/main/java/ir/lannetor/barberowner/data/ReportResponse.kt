/*
 * Gathers a full report: range, summary, paged appointments and queue entries, queue counts, and
 * lists of top services, barber performance and daily revenue. Only range may be null; other
 * fields default to empty values.
 */
package ir.lannetor.barberowner.data

data class ReportResponse(
    val range: ReportRange? = null,
    val summary: DashboardSummary = DashboardSummary(),
    val appointments: MobilePage<Appointment> = MobilePage(),
    val queue: MobilePage<QueueEntry> = MobilePage(),
    val queueSummary: ReportQueueSummary = ReportQueueSummary(),
    val topServices: List<ReportService> = emptyList(),
    val barberPerformance: List<ReportBarberPerformance> = emptyList(),
    val dailyRevenue: List<DailyRevenue> = emptyList(),
)
