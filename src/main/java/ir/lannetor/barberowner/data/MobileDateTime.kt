/*
 * Holds one moment as iso, date, dateFa and time strings, each empty by default.
 */
package ir.lannetor.barberowner.data

data class MobileDateTime(
    val iso: String = "",
    val date: String = "",
    val dateFa: String = "",
    val time: String = "",
)
