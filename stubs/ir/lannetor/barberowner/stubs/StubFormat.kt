// Stand-in for the barbershop's backend (not the real server): written for this project's tests and
// for starting the app without the real backend. Money, date, paging and request-body helpers.
package ir.lannetor.barberowner.stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import ir.lannetor.barberowner.data.MobileDateTime
import ir.lannetor.barberowner.data.MobileMoney
import ir.lannetor.barberowner.data.MobilePagination
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal val SHOP_ZONE: ZoneId = ZoneId.of("Asia/Tehran")
internal fun nowLocal(): LocalDateTime = LocalDateTime.now(SHOP_ZONE).withNano(0)
internal fun today(): LocalDate = LocalDate.now(SHOP_ZONE)

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
private val HM = DateTimeFormatter.ofPattern("HH:mm")

/** Western digits to Persian digits. */
internal fun fa(s: Any): String = s.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

/** Tomans as MobileMoney: rials in amountMinor, "۱۵۰٬۰۰۰ تومان" in formattedFa. */
internal fun money(toman: Long): MobileMoney {
    val grouped = "%,d".format(java.util.Locale.ROOT, toman).replace(',', '٬')
    return MobileMoney(toman * 10, toman, "IRR", "TOMAN", fa(grouped) + " تومان")
}

/** Gregorian to Solar Hijri (Jalali) "yyyy/MM/dd" in Persian digits. */
internal fun jalali(d: LocalDate): String {
    val sums = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy = d.year; val gm = d.monthValue; val gd = d.dayOfMonth
    val gy2 = if (gm > 2) gy + 1 else gy
    var days = 355666L + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + sums[gm - 1]
    var jy = -1595 + 33 * (days / 12053).toInt(); days %= 12053
    jy += 4 * (days / 1461).toInt(); days %= 1461
    if (days > 365) { jy += ((days - 1) / 365).toInt(); days = (days - 1) % 365 }
    val jm: Int; val jd: Int
    if (days < 186) { jm = 1 + (days / 31).toInt(); jd = 1 + (days % 31).toInt() }
    else { jm = 7 + ((days - 186) / 30).toInt(); jd = 1 + ((days - 186) % 30).toInt() }
    return fa("%04d/%02d/%02d".format(jy, jm, jd))
}

/** A shop-local date-time as MobileDateTime. */
internal fun dt(t: LocalDateTime): MobileDateTime =
    MobileDateTime(t.atZone(SHOP_ZONE).format(ISO), t.toLocalDate().toString(), jalali(t.toLocalDate()), t.format(HM))

internal fun dt(d: LocalDate): MobileDateTime = dt(d.atStartOfDay())

internal fun isoAt(t: LocalDateTime): String = t.atZone(SHOP_ZONE).format(ISO)

/** Errors carried to the envelope: HTTP status, code, Persian message, per-field details. */
internal class StubError(val status: Int, val code: String, message: String, val details: List<Pair<String, String>> = emptyList()) :
    RuntimeException(message)

internal fun bad(message: String, vararg details: Pair<String, String>) = StubError(400, "VALIDATION_ERROR", message, details.toList())
internal fun notFound(message: String) = StubError(404, "NOT_FOUND", message)

/** Collects field problems and throws one VALIDATION_ERROR with all of them. */
internal class Checks {
    private val details = mutableListOf<Pair<String, String>>()
    fun fail(path: String, message: String) { details += path to message }
    fun done(message: String = "اطلاعات ارسال‌شده معتبر نیست.") { if (details.isNotEmpty()) throw StubError(400, "VALIDATION_ERROR", details.singleOrNull()?.second ?: message, details.toList()) }
}

/** A JSON request body read leniently: numbers may come as numbers, Doubles or numeric strings. */
internal class Body(val o: JsonObject) {
    private fun el(k: String): JsonElement? = o.get(k)?.takeUnless { it.isJsonNull }
    fun has(k: String) = el(k) != null
    fun str(k: String): String? = el(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
    fun text(k: String): String? = str(k)?.takeIf { it.isNotEmpty() }
    /** An integral amount; null when absent; throws when present but not a whole number. */
    fun long(k: String): Long? {
        val raw = str(k) ?: return null
        val n = fa2en(raw).replace(",", "").replace("٬", "").toBigDecimalOrNull()
        return runCatching { n!!.stripTrailingZeros().longValueExact() }.getOrElse { throw bad("مقدار «$k» باید عدد صحیح باشد.", k to "عدد صحیح وارد کنید.") }
    }
    fun bool(k: String): Boolean? = str(k)?.lowercase()?.let { it == "true" || it == "1" }
    fun list(k: String): List<Body>? = el(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { Body(if (it.isJsonObject) it.asJsonObject else JsonObject()) }
}

private fun fa2en(s: String) = s.map { if (it in '۰'..'۹') '0' + (it - '۰') else it }.joinToString("")

internal fun <T> page(all: List<T>, page: Int, size: Int): Pair<List<T>, MobilePagination> {
    val p = page.coerceAtLeast(1); val s = size.coerceIn(1, 200)
    val pages = maxOf(1, (all.size + s - 1) / s)
    val items = all.drop((p - 1) * s).take(s)
    return items to MobilePagination(p, s, all.size, pages, (p < pages), (p > 1))
}

internal fun parseDate(s: String?, field: String): LocalDate? = s?.takeIf { it.isNotBlank() }?.let {
    runCatching { LocalDate.parse(it.trim()) }.getOrElse { throw bad("تاریخ «$field» باید به شکل yyyy-MM-dd باشد.", field to "تاریخ نامعتبر است.") }
}

/** "yyyy-MM-ddTHH:mm[:ss]" in shop time, or a full offset date-time converted to shop time. */
internal fun parseStart(s: String): LocalDateTime? = runCatching { LocalDateTime.parse(s).withNano(0) }.getOrNull()
    ?: runCatching { OffsetDateTime.parse(s).atZoneSameInstant(SHOP_ZONE).toLocalDateTime().withNano(0) }.getOrNull()
