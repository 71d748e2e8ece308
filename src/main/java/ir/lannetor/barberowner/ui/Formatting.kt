/*
 * Turns server values into the Persian text the screens show: money, digits, status and
 * payment-method labels. It also parses typed toman amounts and lists the payment methods the
 * forms offer. The functions are pure and stateless, so any screen may call them.
 */
package ir.lannetor.barberowner.ui

import ir.lannetor.barberowner.data.MobileMoney

/**
 * The server's Persian text when it sent one; otherwise the toman amount in Persian digits.
 */
fun formatMoney(money: MobileMoney): String =
    money.formattedFa.ifBlank { "${persianDigits("%,d".format(money.amountToman).replace(',', '٬'))} تومان" }

/**
 * Shifts each ASCII digit onto the Persian digit block by its offset from '0', so '7' becomes '۷'.
 * Every other character is kept.
 */
fun persianDigits(text: String): String = text.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

/**
 * Whole tomans typed with Western or Persian digits; null when not a number. toLongOrNull reads
 * every Unicode decimal digit (Character.digit), so Persian digits need no mapping first.
 */
fun tomans(text: String): Long? = text.trim().toLongOrNull()

/** Persian label of an appointment, sale or expense status; an unknown one shows as sent. */
fun statusLabel(status: String): String = when (status) {
    "PENDING" -> "در انتظار تأیید"
    "CONFIRMED" -> "تأیید شده"
    "ARRIVED" -> "حاضر شده"
    "IN_PROGRESS" -> "در حال انجام"
    "COMPLETED" -> "انجام شده"
    "CANCELLED" -> "لغو شده"
    "NO_SHOW" -> "عدم حضور"
    "PAID" -> "پرداخت شده"
    "PARTIAL" -> "پرداخت ناقص"
    "UNPAID" -> "پرداخت نشده"
    "RECORDED" -> "ثبت شده"
    "VOID" -> "باطل شده"
    else -> status
}

/**
 * A null method shows the "unknown" label, and an unlisted code is shown as sent.
 */
fun paymentMethodLabel(method: String?): String = when (method) {
    "CASH" -> "نقدی"
    "CARD" -> "کارت"
    "TRANSFER" -> "کارت به کارت"
    null -> "نامشخص"
    else -> method
}

/** The methods a payment, sale or expense can be recorded with, in the order the forms offer them. */
val paymentMethods = listOf("CASH", "CARD", "TRANSFER")
