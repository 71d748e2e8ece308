/*
 * Holds a dashboard summary for a day, whose date may be missing.
 */
package ir.lannetor.barberowner.data

data class BootstrapToday(
    val date: MobileDateTime? = null,
    val summary: DashboardSummary = DashboardSummary()
)
