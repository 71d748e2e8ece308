/*
 * Describes one expense with its amount, date, payment method, status and notes.
 */
package ir.lannetor.barberowner.data

data class Expense(
    val id: String = "",
    val title: String = "",
    val category: String = "",
    val amount: MobileMoney = MobileMoney(),
    val expenseDate: MobileDateTime? = null,
    val paymentMethod: String? = null,
    val status: String = "RECORDED",
    val notes: String? = null
) {
    /**
     * Yields an empty string when expenseDate is null or gives no dateFa.
     */
    val displayDate: String get() = expenseDate?.dateFa ?: ""
}
