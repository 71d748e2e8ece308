/*
 * Holds a total and counts of waiting, called and in-service queue entries, each defaulting to
 * zero.
 */
package ir.lannetor.barberowner.data

data class ReportQueueSummary(
    val total: Int = 0,
    val waiting: Int = 0,
    val called: Int = 0,
    val inService: Int = 0,
)
