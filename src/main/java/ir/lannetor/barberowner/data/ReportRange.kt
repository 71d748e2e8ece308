/*
 * Holds an optional start and end time, either of which may be null.
 */
package ir.lannetor.barberowner.data

data class ReportRange(
    val start: MobileDateTime? = null,
    val end: MobileDateTime? = null,
)
