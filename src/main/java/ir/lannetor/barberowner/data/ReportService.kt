package ir.lannetor.barberowner.data

/**
 * One of a report's top services: how many times it was done in the range and what it earned.
 */
data class ReportService(
    val serviceId: String = "",
    val name: String = "",
    val count: Int = 0,
    val revenue: MobileMoney = MobileMoney(),
)
