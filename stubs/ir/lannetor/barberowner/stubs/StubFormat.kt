// Stand-in for the barbershop's backend (not the real server), written for this project's tests and start: helpers.
package ir.lannetor.barberowner.stubs

import com.google.gson.JsonObject
import ir.lannetor.barberowner.data.*
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.Locale

internal typealias Query = Map<String, String>

internal val SHOP_ZONE: ZoneId = ZoneId.of("Asia/Tehran")
internal fun nowLocal(): LocalDateTime = LocalDateTime.now(SHOP_ZONE).withNano(0)
internal fun today(): LocalDate = LocalDate.now(SHOP_ZONE)

internal fun fa(s: Any) = "$s".map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

/** Tomans as MobileMoney: rials in amountMinor, "۱۵۰٬۰۰۰ تومان" in formattedFa. */
internal fun money(toman: Long) = MobileMoney(toman * 10, toman, "IRR", "TOMAN", fa("%,d".format(Locale.ROOT, toman).replace(',', '٬')) + " تومان")

/** Gregorian to Solar Hijri (Jalali) "yyyy/MM/dd" in Persian digits. */
internal fun jalali(d: LocalDate): String {
    val sums = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    val gy2 = if (d.monthValue > 2) d.year + 1 else d.year
    var days = 355666 + 365 * d.year + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + d.dayOfMonth + sums[d.monthValue - 1]
    var jy = -1595 + 33 * (days / 12053); days %= 12053
    jy += 4 * (days / 1461); days %= 1461
    if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365 }
    val (jm, jd) = if (days < 186) 1 + days / 31 to 1 + days % 31 else 7 + (days - 186) / 30 to 1 + (days - 186) % 30
    return fa("%04d/%02d/%02d".format(jy, jm, jd))
}

internal fun dt(t: LocalDateTime) = MobileDateTime(t.atZone(SHOP_ZONE).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), "${t.toLocalDate()}", jalali(t.toLocalDate()), "$t".substring(11, 16))
internal fun dt(d: LocalDate) = dt(d.atStartOfDay())

internal class StubError(val status: Int, val code: String, message: String, val details: List<Pair<String, String>> = emptyList()) : RuntimeException(message)

/** A VALIDATION_ERROR; with [path], its one detail repeats the message. */
internal fun bad(message: String, path: String? = null) = StubError(400, "VALIDATION_ERROR", message, listOfNotNull(path?.let { it to message }))
internal fun notFound(message: String) = StubError(404, "NOT_FOUND", message)

/** Collects field problems and throws one VALIDATION_ERROR with all of them. */
internal class Checks(private val b: Body) {
    private val details = mutableListOf<Pair<String, String>>()
    fun fail(path: String, message: String) { details += path to message }
    fun need(key: String, missing: String?) = b.text(key) ?: null.also { missing?.let { fail(key, it) } }
    fun <T> pick(key: String, missing: String?, unknown: String, find: (String) -> T?) = need(key, missing)?.let { find(it) ?: null.also { fail(key, unknown) } }
    fun done(message: String = "اطلاعات ارسال‌شده معتبر نیست.") {
        if (details.isNotEmpty()) throw StubError(400, "VALIDATION_ERROR", details.singleOrNull()?.second ?: message, details)
    }
}

internal class Body(private val o: JsonObject) {
    fun has(k: String) = o.get(k)?.isJsonNull == false
    fun str(k: String): String? = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
    fun text(k: String) = str(k)?.takeIf { it.isNotEmpty() }
    fun ifHas(k: String, set: (String?) -> Unit) { if (has(k)) set(text(k)) }
    fun bool(k: String) = str(k)?.lowercase()?.let { it == "true" || it == "1" }
    fun list(k: String) = o.get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.map { Body(if (it.isJsonObject) it.asJsonObject else JsonObject()) }
    /** Whole amounts may also come as 100000.0 or "100000". */
    fun long(k: String) = str(k)?.let {
        runCatching { it.toBigDecimal().stripTrailingZeros().longValueExact() }.getOrElse { throw bad("مقدار «$k» باید عدد صحیح باشد.", k) }
    }
}

internal fun <T> page(all: List<T>, q: Query): MobilePage<T> {
    val p = maxOf(1, q["page"]?.toIntOrNull() ?: 1); val s = (q["pageSize"]?.toIntOrNull() ?: 20).coerceIn(1, 200)
    val pages = maxOf(1, (all.size + s - 1) / s)
    return MobilePage(all.drop((p - 1) * s).take(s), MobilePagination(p, s, all.size, pages, (p < pages), (p > 1)))
}

internal fun parseDate(s: String?, field: String) = s?.takeIf { it.isNotBlank() }?.let {
    runCatching { LocalDate.parse(it.trim()) }.getOrElse { throw bad("تاریخ «$field» باید به شکل yyyy-MM-dd باشد.", field) }
}
