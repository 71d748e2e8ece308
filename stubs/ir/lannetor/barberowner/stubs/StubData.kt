// Stand-in for the barbershop's backend (not the real server): written for this project's tests and
// for starting the app without the real backend. The seeded in-memory store and the shop's rules.
package ir.lannetor.barberowner.stubs

import ir.lannetor.barberowner.data.*
import java.time.LocalDate
import java.time.LocalDateTime

internal val PAY_METHODS = listOf("CASH", "CARD", "TRANSFER")
internal val APPT_STATUSES = listOf("PENDING", "CONFIRMED", "ARRIVED", "IN_PROGRESS", "COMPLETED", "CANCELLED", "NO_SHOW")
private val ACTIVE = listOf("WAITING", "CALLED", "IN_SERVICE")
private val QUEUE_NEXT = mapOf("WAITING" to "CALLED", "CALLED" to "IN_SERVICE", "IN_SERVICE" to "COMPLETED")
private val QUEUE_FA = mapOf("WAITING" to "در انتظار", "CALLED" to "فراخوانده‌شده", "IN_SERVICE" to "در حال خدمت", "COMPLETED" to "تمام‌شده", "CANCELLED" to "لغوشده")

internal class Barber(val id: String, val userId: String, val name: String, val specialties: String, val serviceIds: List<String>)
internal class Svc(val id: String, val name: String, val category: String, val minutes: Int, val price: Long)
internal class Cust(val id: String, var name: String, var phone: String?, var email: String?, val tags: List<CustomerTag>, val createdAt: LocalDateTime) {
    val profileId get() = id.replace("cus-", "prf-")
    var notes: String? = null; var preferences: String? = null; var prefAt: LocalDateTime? = null
    var channel: String? = "SMS"; var sms = true; var emailOk = false; var whatsapp = false
}
internal class Appt(val id: String, val customerId: String, val serviceId: String, val barberUserId: String?, val start: LocalDateTime, val end: LocalDateTime, var status: String, val price: Long, val notes: String? = null) {
    var discount = 0L; var paymentState = "UNPAID"
}
internal class Pay(val id: String, val apptId: String, val amount: Long, val tip: Long, val method: String, val at: LocalDateTime)
internal class QItem(val id: String, val displayName: String, val customerId: String?, val serviceId: String?, var barberUserId: String?, val at: LocalDateTime, val apptId: String? = null) {
    var status = "WAITING"; var position = 0; var wait = 0
}
internal class SaleLine(val id: String, val serviceId: String, val name: String, val unit: Long, val qty: Int)
internal class Sale(val id: String, val displayName: String, val customerId: String?, val barberUserId: String?, val lines: List<SaleLine>, val discount: Long, val tip: Long, val method: String, val at: LocalDateTime) {
    val subtotal get() = lines.sumOf { it.unit * it.qty }
    val total get() = subtotal - discount + tip
}
internal class Receipt(val id: String, var displayName: String, var serviceName: String, val amount: Long, val method: String, var notes: String?, val at: LocalDateTime) {
    var needsDetails = true; var barberUserId: String? = null; var updatedAt: LocalDateTime? = null
}
internal class Exp(val id: String, val title: String, val category: String, val amount: Long, val date: LocalDate, val method: String?, var notes: String?) { var status = "RECORDED" }
internal class Convo { val messages = mutableListOf<AssistantMessage>(); var pending: PendingConfirmation? = null; var until: LocalDateTime? = null }

internal class StubStore(val modules: List<String>) {
    val owner = OwnerUser("owner-1", "رضا احمدی", BarberStubServer.OWNER_EMAIL, "OWNER")
    val shop = BootstrapShop("shop-1", "آرایشگاه ستاره", "setareh", "آرایشگاه مردانه با اصلاح کلاسیک و مدرن", "BOTH",
        "تهران، خیابان ولیعصر، پلاک ۱۲۰", "021-88776655", null, "09:00", "21:00", "Asia/Tehran", "TEAM")
    private var seq = 100
    private fun newId(prefix: String) = "$prefix-${++seq}"
    val barbers = listOf(
        Barber("barber-1", "user-barber-1", "علی رضایی", "اصلاح کلاسیک، فید", listOf("svc-1", "svc-2", "svc-3")),
        Barber("barber-2", "user-barber-2", "محمد کریمی", "ریش و سبیل", listOf("svc-1", "svc-2", "svc-3")),
        Barber("barber-3", "user-barber-3", "حسین موسوی", "رنگ و کراتینه", listOf("svc-1", "svc-4", "svc-5")))
    val services = listOf(
        Svc("svc-1", "اصلاح مو", "مو", 30, 150_000), Svc("svc-2", "اصلاح ریش", "ریش", 20, 80_000),
        Svc("svc-3", "اصلاح مو و ریش", "پکیج", 45, 200_000), Svc("svc-4", "رنگ مو", "رنگ", 60, 350_000),
        Svc("svc-5", "کراتینه", "مراقبت مو", 90, 600_000))
    val customers = mutableListOf<Cust>()
    val appts = mutableListOf<Appt>()
    val payments = mutableListOf<Pay>()
    val queue = mutableListOf<QItem>()
    val sales = mutableListOf<Sale>()
    val receipts = mutableListOf<Receipt>()
    val expenses = mutableListOf<Exp>()
    private val convos = mutableMapOf<String, Convo>()

    init {
        val d = today(); val now = nowLocal()
        fun earlier(min: Long) = maxOf(now.minusMinutes(min), d.atStartOfDay())
        val vip = CustomerTag("tag-1", "ویژه", "#D4AF37"); val regular = CustomerTag("tag-2", "مشتری ثابت", "#2E7D32"); val fresh = CustomerTag("tag-3", "مشتری جدید", "#1565C0")
        listOf(Cust("cus-1", "امیر حسینی", "09121234567", "amir.hosseini@example.com", listOf(vip, regular), d.minusDays(200).atTime(10, 0)),
            Cust("cus-2", "سعید محمدی", "09351234567", "saeed.mohammadi@example.com", listOf(regular), d.minusDays(120).atTime(12, 0)),
            Cust("cus-3", "مهدی کاظمی", "09191234567", "mahdi.kazemi@example.com", listOf(regular), d.minusDays(90).atTime(16, 0)),
            Cust("cus-4", "پویا نوری", "09131234567", "pouya.nouri@example.com", listOf(fresh), d.minusDays(10).atTime(18, 0)),
            Cust("cus-5", "کیان جعفری", "09221234567", "kian.jafari@example.com", emptyList(), d.minusDays(3).atTime(11, 0))).forEach { customers += it }
        customers[0].apply { notes = "فقط با علی رضایی"; preferences = "فید کوتاه، بدون ژل"; whatsapp = true }
        customers[2].apply { channel = "EMAIL"; emailOk = true }
        customers[4].apply { channel = null; sms = false }
        fun appt(id: String, c: String, s: String, b: String, at: LocalDateTime, st: String) =
            svc(s)!!.let { Appt(id, c, s, b, at, at.plusMinutes(it.minutes.toLong()), st, it.price) }.also { appts += it }
        appt("apt-1", "cus-1", "svc-1", "user-barber-1", d.atTime(10, 0), "COMPLETED")
        appt("apt-2", "cus-2", "svc-3", "user-barber-2", d.atTime(12, 0), "CONFIRMED")
        appt("apt-3", "cus-3", "svc-4", "user-barber-3", d.atTime(14, 30), "PENDING")
        appt("apt-4", "cus-4", "svc-2", "user-barber-1", d.atTime(17, 0), "CONFIRMED")
        appt("apt-5", "cus-5", "svc-1", "user-barber-2", d.atTime(19, 0), "CANCELLED")
        appt("apt-6", "cus-1", "svc-3", "user-barber-2", d.minusDays(1).atTime(11, 0), "COMPLETED").paymentState = "PAID"
        appt("apt-7", "cus-2", "svc-1", "user-barber-1", d.minusDays(3).atTime(16, 0), "COMPLETED").paymentState = "PAID"
        appt("apt-8", "cus-1", "svc-2", "user-barber-1", d.minusDays(5).atTime(18, 0), "NO_SHOW")
        payments += Pay("pay-1", "apt-6", 200_000, 30_000, "CARD", d.minusDays(1).atTime(11, 50))
        payments += Pay("pay-2", "apt-7", 150_000, 0, "CASH", d.minusDays(3).atTime(16, 35))
        queue += QItem("q-1", "نیما صادقی", null, "svc-1", null, earlier(40))
        queue += QItem("q-2", "کیان جعفری", "cus-5", "svc-2", "user-barber-2", earlier(25))
        queue += QItem("q-3", "بهراد امینی", null, "svc-3", null, earlier(10))
        sales += Sale("sale-1", "مهدی کاظمی", "cus-3", "user-barber-1", listOf(SaleLine("line-1", "svc-2", "اصلاح ریش", 80_000, 1)), 0, 20_000, "CASH", earlier(90))
        sales += Sale("sale-2", "مشتری حضوری", null, "user-barber-3", listOf(SaleLine("line-2", "svc-1", "اصلاح مو", 150_000, 2)), 30_000, 0, "CARD", d.minusDays(2).atTime(13, 15))
        receipts += Receipt("rcpt-1", "مشتری حضوری", "", 120_000, "CASH", null, earlier(60))
        expenses += Exp("exp-1", "قبض برق", "قبوض", 320_000, d.minusDays(3), "TRANSFER", null)
        expenses += Exp("exp-2", "خرید لوازم اصلاح", "لوازم", 450_000, d, "CASH", "تیغ و کرم اصلاح")
        requeue()
    }

    // ---- lookups and views ----
    fun barber(x: String?) = x?.let { v -> barbers.find { it.userId == v || it.id == v } }
    fun svc(x: String?) = services.find { it.id == x }
    fun cust(x: String?) = customers.find { it.id == x || it.profileId == x }
    private fun apptOr404(id: String) = appts.find { it.id == id } ?: throw notFound("نوبت پیدا نشد.")
    private fun ref(c: Cust) = CustomerRef(c.id, c.name, c.email, c.phone)
    private fun bref(u: String?) = barber(u)?.let { BarberRef(it.userId, it.name) }
    private fun sref(s: Svc) = ServiceRef(s.id, s.name, s.minutes, money(s.price))
    fun view(a: Appt) = Appointment(a.id, ref(cust(a.customerId)!!), sref(svc(a.serviceId)!!), bref(a.barberUserId), dt(a.start), dt(a.end), a.status, money(a.price), money(a.discount), a.paymentState)
    fun view(q: QItem) = QueueEntry(q.id, q.displayName, cust(q.customerId)?.let(::ref), svc(q.serviceId)?.let(::sref), bref(q.barberUserId), q.status, q.position, q.wait, dt(q.at))
    fun view(s: Sale) = WalkInSale(s.id, s.displayName, money(s.subtotal), money(s.discount), money(s.tip), money(s.total), s.method, "PAID", dt(s.at), dt(s.at),
        cust(s.customerId)?.let { WalkInCustomer(it.id, it.name, it.email, it.phone) }, bref(s.barberUserId), s.lines.map { WalkInSaleItem(it.id, it.name, money(it.unit), it.qty) })
    fun view(r: Receipt) = QuickReceipt(r.id, r.displayName, r.serviceName, money(r.amount), r.method, r.needsDetails, r.barberUserId, bref(r.barberUserId), r.notes, dt(r.at), r.updatedAt?.let(::dt), owner.name)
    fun view(e: Exp) = Expense(e.id, e.title, e.category, money(e.amount), dt(e.date), e.method, e.status, e.notes)
    private fun view(p: Pay) = PaymentRecord(p.id, money(p.amount), money(p.tip), p.method, "PAID", dt(p.at))
    private fun <T> mpage(all: List<T>, pg: Int, ps: Int) = page(all, pg, ps).let { MobilePage(it.first, it.second) }
    private fun walkInServices() = services.map { WalkInService(it.id, it.name, "BOTH", money(it.price), it.minutes) }
    private fun walkInCustomers() = customers.map { WalkInCustomer(it.id, it.name, it.email, it.phone) }
    private fun walkInBarbers() = barbers.map { b ->
        val busy = queue.any { it.status == "IN_SERVICE" && it.barberUserId == b.userId } || appts.any { it.status == "IN_PROGRESS" && it.barberUserId == b.userId }
        WalkInBarber(b.id, b.userId, b.name, b.serviceIds, !busy, if (busy) "در حال ارائه خدمت به مشتری دیگر" else null)
    }
    private fun activeBarbers() = barbers.map { ActiveBarber(it.id, it.userId, it.name, it.specialties) }
    private fun todays() = appts.filter { it.start.toLocalDate() == today() }.sortedBy { it.start }
    private fun activeQueue() = queue.filter { it.status in ACTIVE }
    private fun method(b: Body, key: String, default: String?): String? {
        val m = b.text(key)?.uppercase() ?: return default
        if (m !in PAY_METHODS) throw bad("روش پرداخت نامعتبر است.", key to "یکی از CASH، CARD یا TRANSFER")
        return m
    }
    private fun <T> pick(c: Checks, b: Body, key: String, missing: String?, unknown: String, find: (String) -> T?): T? {
        val v = b.text(key) ?: return null.also { if (missing != null) c.fail(key, missing) }
        return find(v) ?: null.also { c.fail(key, unknown) }
    }

    /** Positions follow arrival order; the wait is the service time of the active entries ahead. */
    private fun requeue() {
        var ahead = 0
        activeQueue().forEachIndexed { i, q -> q.position = i + 1; q.wait = ahead; ahead += svc(q.serviceId)?.minutes ?: 0 }
        queue.filter { it.status !in ACTIVE }.forEach { it.position = 0; it.wait = 0 }
    }

    private fun money2(from: LocalDate, to: LocalDate, barber: String? = null): Pair<Long, Long> {
        fun inR(t: LocalDateTime) = t.toLocalDate() in from..to
        val p = payments.filter { inR(it.at) && (barber == null || apptOr404(it.apptId).barberUserId == barber) }
        val s = sales.filter { inR(it.at) && (barber == null || it.barberUserId == barber) }
        return (p.sumOf { it.amount } + s.sumOf { it.total - it.tip }) to (p.sumOf { it.tip } + s.sumOf { it.tip })
    }

    fun summary(from: LocalDate, to: LocalDate): DashboardSummary {
        val a = appts.filter { it.start.toLocalDate() in from..to }
        val n = a.size
        fun count(s: String) = a.count { it.status == s }
        fun rate(k: Int) = if (n == 0) 0.0 else Math.round(k * 10000.0 / n) / 10000.0
        val items = sales.filter { it.at.toLocalDate() in from..to }.sumOf { s -> s.lines.sumOf { it.qty } }
        val (rev, tips) = money2(from, to)
        return DashboardSummary(n, a.count { it.start.toLocalDate() == today() }, count("COMPLETED"), count("COMPLETED") + items, count("CANCELLED"), count("NO_SHOW"),
            rate(count("CANCELLED")), rate(count("NO_SHOW")), barbers.size, money(rev), money(tips), activeQueue().count { it.at.toLocalDate() in from..to })
    }

    // ---- owner endpoints ----
    private fun capabilities() = modules.map { if (it == "reports") "reports.view" else "$it.manage" }
    fun shopSummary() = ShopSummary(shop.id, shop.name, shop.address, shop.timezone)
    fun session(access: String, refresh: String, seconds: Long) = MobileSession(access, refresh, seconds, owner, shopSummary(), capabilities(), owner.name, shop.name)

    fun bootstrap(): OwnerBootstrapResponse {
        val on = "assistant" in modules
        return OwnerBootstrapResponse(owner, shop, shop.timezone,
            BootstrapPermissions(listOf("shop.owner", "staff.manage", "settings.manage"), capabilities(), if (on) listOf("assistant.chat", "queue.call_next") else emptyList()),
            modules, BootstrapToday(dt(today()), summary(today(), today())),
            if (on) AssistantAvailability(true, true, null) else AssistantAvailability(false, false, "دستیار هوشمند برای این آرایشگاه فعال نیست."))
    }

    fun dashboard(pg: Int, ps: Int): DashboardResponse {
        val t = todays(); val now = nowLocal()
        val next = t.firstOrNull { it.status !in listOf("CANCELLED", "NO_SHOW", "COMPLETED") && !it.start.isBefore(now) }
            ?: t.firstOrNull { it.status == "PENDING" || it.status == "CONFIRMED" }
        return DashboardResponse(dt(today()), summary(today(), today()), next?.let(::view), mpage(t.map(::view), pg, ps), mpage(activeQueue().map(::view), pg, ps), activeBarbers())
    }

    fun appointments(q: Map<String, String>, pg: Int, ps: Int): MobilePage<Appointment> {
        val from = parseDate(q["date"], "date") ?: today()
        val to = when (q["range"]?.ifBlank { null } ?: "day") { "day" -> from; "week" -> from.plusDays(6); else -> throw bad("بازه باید day یا week باشد.", "range" to "بازه نامعتبر است.") }
        return mpage(appts.filter { it.start.toLocalDate() in from..to }.sortedBy { it.start }.map(::view), pg, ps)
    }

    fun appointment(id: String): AppointmentDetails {
        val a = apptOr404(id)
        val history = appts.filter { it.customerId == a.customerId && it.id != a.id }.sortedByDescending { it.start }
            .map { h -> AppointmentHistory(h.id, h.status, dt(h.start), svc(h.serviceId)!!.let { ServiceHistory(it.id, it.name) }, bref(h.barberUserId)) }
        return AppointmentDetails(view(a), history)
    }

    fun createAppointment(b: Body): Appointment {
        val c = Checks()
        val cu = pick(c, b, "customerId", "مشتری را انتخاب کنید.", "مشتری پیدا نشد.", ::cust)
        val s = pick(c, b, "serviceId", "خدمت را انتخاب کنید.", "خدمت پیدا نشد.", ::svc)
        val br = pick(c, b, "barberUserId", "آرایشگر را انتخاب کنید.", "آرایشگر پیدا نشد.", ::barber)
        val start = pick(c, b, "startAt", "زمان نوبت را وارد کنید.", "زمان نوبت باید به شکل yyyy-MM-ddTHH:mm باشد.", ::parseStart)
        c.done("اطلاعات نوبت کامل یا معتبر نیست.")
        val a = Appt(newId("apt"), cu!!.id, s!!.id, br!!.userId, start!!, start.plusMinutes(s.minutes.toLong()), "CONFIRMED", s.price, b.text("notes"))
        appts += a
        return view(a)
    }

    fun setAppointmentStatus(id: String, b: Body): Appointment {
        val a = apptOr404(id)
        val s = b.text("status")?.uppercase()
        if (s !in APPT_STATUSES) throw bad("وضعیت نوبت نامعتبر است.", "status" to "وضعیت نامعتبر: ${b.str("status") ?: "خالی"}")
        a.status = s!!
        return view(a)
    }

    fun bookingOptions(query: String?): BookingOptions {
        val qq = query?.trim()?.lowercase().orEmpty()
        val cs = customers.filter { c -> qq.isEmpty() || listOfNotNull(c.name, c.phone, c.email).any { it.lowercase().contains(qq) } }
        return BookingOptions(BookingShop(shop.id, shop.name, shop.slug, shop.audience), cs.map(::ref),
            services.map { BookingService(it.id, it.name, it.category, "BOTH", it.minutes, money(it.price)) }, barbers.map { BookingBarber(it.id, it.userId, it.name, it.serviceIds) })
    }

    // ---- queue ----
    fun queue(pg: Int, ps: Int): QueueResponse {
        val (items, pagination) = page(activeQueue().map(::view), pg, ps)
        return QueueResponse(items, pagination, true, todays().filter { it.status == "PENDING" || it.status == "CONFIRMED" }.map(::view), walkInServices(), walkInCustomers(), walkInBarbers())
    }

    fun createQueue(b: Body): QueueEntry {
        val c = Checks()
        val cu = pick(c, b, "customerId", null, "مشتری پیدا نشد.", ::cust)
        val name = cu?.name ?: b.text("customerName")
        if (name == null && b.text("customerId") == null) c.fail("customerName", "نام مشتری را وارد کنید یا مشتری را انتخاب کنید.")
        val s = pick(c, b, "serviceId", "خدمت را انتخاب کنید.", "خدمت پیدا نشد.", ::svc)
        val br = pick(c, b, "barberUserId", null, "آرایشگر پیدا نشد.", ::barber)
        c.done("اطلاعات مراجعه کامل یا معتبر نیست.")
        val q = QItem(newId("q"), name!!, cu?.id, s!!.id, br?.userId, nowLocal())
        queue += q; requeue()
        return view(q)
    }

    private fun entry(id: String) = queue.find { it.id == id } ?: throw notFound("نوبت صف پیدا نشد.")

    fun assignQueue(id: String, b: Body): QueueEntry {
        val q = entry(id)
        val c = Checks()
        val br = pick(c, b, "barberUserId", "آرایشگر را انتخاب کنید.", "آرایشگر پیدا نشد.", ::barber)
        c.done()
        if (q.status !in ACTIVE) throw bad("این مراجعه دیگر در صف فعال نیست.")
        q.barberUserId = br!!.userId
        return view(q)
    }

    fun callNext(): QueueEntry {
        val q = activeQueue().firstOrNull { it.status == "WAITING" } ?: throw bad("مشتری منتظری در صف نیست.")
        q.status = "CALLED"; requeue()
        return view(q)
    }

    fun patchQueue(id: String, b: Body): QueueEntry {
        val q = entry(id)
        val s = b.text("status")?.uppercase()
        val ok = s != null && (QUEUE_NEXT[q.status] == s || (s == "CANCELLED" && q.status in ACTIVE))
        if (!ok) throw bad("تغییر وضعیت از «${QUEUE_FA[q.status]}» به «${QUEUE_FA[s] ?: s ?: "خالی"}» مجاز نیست.", "status" to "وضعیت بعدی مجاز: ${QUEUE_NEXT[q.status] ?: "هیچ"}")
        q.status = s
        q.apptId?.let { aid -> appts.find { it.id == aid } }?.let { a -> if (s == "IN_SERVICE") a.status = "IN_PROGRESS" else if (s == "COMPLETED") a.status = "COMPLETED" }
        requeue()
        return view(q)
    }

    fun arrive(id: String): Appointment {
        val a = apptOr404(id)
        if (a.status != "PENDING" && a.status != "CONFIRMED") throw bad("فقط نوبت تأییدشده یا در انتظار را می‌توان «رسیده» ثبت کرد.", "status" to a.status)
        a.status = "ARRIVED"
        queue += QItem(newId("q"), cust(a.customerId)!!.name, a.customerId, a.serviceId, a.barberUserId, nowLocal(), a.id)
        requeue()
        return view(a)
    }

    // ---- customers ----
    private fun lastVisit(c: Cust): LocalDateTime? = (appts.filter { it.customerId == c.id && it.status == "COMPLETED" }.map { it.start } +
        sales.filter { it.customerId == c.id }.map { it.at }).filter { !it.isAfter(nowLocal()) }.maxOrNull()

    fun customers(query: String?, pg: Int, ps: Int): MobilePage<Customer> {
        val qq = query?.trim()?.lowercase().orEmpty()
        val list = customers.filter { c -> qq.isEmpty() || listOfNotNull(c.name, c.phone, c.email).any { it.lowercase().contains(qq) } }
        return mpage(list.map { Customer(it.id, it.profileId, it.name, it.phone, it.email, lastVisit(it)?.let(::dt)) }, pg, ps)
    }

    fun crm(id: String): CustomerCrmResponse {
        val c = cust(id) ?: throw notFound("مشتری پیدا نشد.")
        val ap = appts.filter { it.customerId == c.id }.sortedByDescending { it.start }
        val wi = sales.filter { it.customerId == c.id }.sortedByDescending { it.at }
        val last = lastVisit(c)?.let(::dt)
        return CustomerCrmResponse(
            CustomerProfile(c.profileId, c.id, c.name, c.phone, c.email, true, c.notes, c.preferences, dt(c.createdAt)), c.tags,
            CustomerCommunicationPreference(c.channel, c.sms, c.emailOk, c.whatsapp, c.prefAt?.let(::dt)),
            CustomerVisitSummary(ap.size, ap.count { it.status == "COMPLETED" }, wi.size, last),
            ap.map { CustomerAppointmentHistory(it.id, it.status, dt(it.start), dt(it.end), it.notes, money(it.price), money(it.discount), it.paymentState, sref(svc(it.serviceId)!!), bref(it.barberUserId)) },
            wi.map { s -> CustomerWalkInHistory(s.id, s.displayName, "PAID", dt(s.at), money(s.subtotal), money(s.discount), money(s.tip), money(s.total), bref(s.barberUserId), s.lines.map { CustomerWalkInItem(it.id, it.name, money(it.unit), it.qty) }) })
    }

    fun updateCustomer(id: String, b: Body): CustomerCrmResponse {
        val c = cust(id) ?: throw notFound("مشتری پیدا نشد.")
        if (b.has("name") && b.text("name") == null) throw bad("نام مشتری نمی‌تواند خالی باشد.", "name" to "نام را وارد کنید.")
        val email = b.text("email")
        if (email != null && !email.contains('@')) throw bad("ایمیل نامعتبر است.", "email" to "ایمیل نامعتبر است.")
        b.text("name")?.let { c.name = it }
        if (b.has("phone")) c.phone = b.text("phone")
        if (b.has("email")) c.email = email
        if (b.has("notes")) c.notes = b.text("notes")
        if (b.has("preferences")) c.preferences = b.text("preferences")
        val keys = listOf("preferredChannel", "smsConsent", "emailConsent", "whatsappConsent")
        if (keys.any(b::has)) {
            if (b.has("preferredChannel")) c.channel = b.text("preferredChannel")?.uppercase()
            b.bool("smsConsent")?.let { c.sms = it }; b.bool("emailConsent")?.let { c.emailOk = it }; b.bool("whatsappConsent")?.let { c.whatsapp = it }
            c.prefAt = nowLocal()
        }
        return crm(c.id)
    }

    // ---- checkout ----
    fun checkout(id: String, payment: Pay? = null): CheckoutResponse {
        val a = apptOr404(id)
        val ps = payments.filter { it.apptId == a.id }.sortedBy { it.at }
        val paid = ps.sumOf { it.amount }; val tips = ps.sumOf { it.tip }; val total = a.price - a.discount
        a.paymentState = when { paid <= 0 && total > 0 -> "UNPAID"; paid < total -> "PARTIAL"; else -> "PAID" }
        val totals = CheckoutTotals(money(a.price), money(a.discount), money(total), money(paid), money(tips), money(paid + tips), money(total + tips), money(total - paid), a.paymentState)
        return CheckoutResponse(view(a), totals, payment?.let(::view), CheckoutShop(shop.id, shop.name, shop.address, shop.phone, shop.timezone), ps.map(::view))
    }

    fun pay(id: String, b: Body): CheckoutResponse {
        val a = apptOr404(id)
        if (a.status == "CANCELLED" || a.status == "NO_SHOW") throw bad("برای نوبت لغوشده یا غایب نمی‌توان پرداخت ثبت کرد.")
        val amount = b.long("amount") ?: 0
        val tip = b.long("tip") ?: 0
        if (amount <= 0) throw bad("مبلغ پرداخت باید بیشتر از صفر باشد.", "amount" to "مبلغ نامعتبر است.")
        if (tip < 0) throw bad("انعام نمی‌تواند منفی باشد.", "tip" to "انعام نامعتبر است.")
        val m = method(b, "method", null) ?: method(b, "paymentMethod", null) ?: throw bad("روش پرداخت را انتخاب کنید.", "method" to "یکی از CASH، CARD یا TRANSFER")
        val due = a.price - a.discount - payments.filter { it.apptId == a.id }.sumOf { it.amount }
        if (amount > due) throw bad("مبلغ پرداخت از مانده حساب بیشتر است.", "amount" to "حداکثر ${money(due).formattedFa}")
        val p = Pay(newId("pay"), a.id, amount, tip, m, nowLocal())
        payments += p
        return checkout(id, p)
    }

    // ---- walk-in sales and quick receipts ----
    fun walkIns(pg: Int, ps: Int): WalkInSaleSnapshot {
        val (items, pagination) = page(sales.sortedByDescending { it.at }.map(::view), pg, ps)
        return WalkInSaleSnapshot(shop.audience, items, pagination, walkInServices(), walkInCustomers(), walkInBarbers())
    }

    fun createSale(b: Body): WalkInSale {
        val c = Checks()
        val cu = pick(c, b, "customerId", null, "مشتری پیدا نشد.", ::cust)
        val br = pick(c, b, "barberUserId", null, "آرایشگر پیدا نشد.", ::barber)
        val raw = b.list("items").orEmpty()
        if (raw.isEmpty()) c.fail("items", "حداقل یک خدمت اضافه کنید.")
        val lines = raw.mapIndexedNotNull { i, it ->
            val s = svc(it.text("serviceId")) ?: return@mapIndexedNotNull null.also { c.fail("items[$i].serviceId", "خدمت پیدا نشد.") }
            val qty = (it.long("quantity") ?: 1).toInt()
            if (qty < 1) c.fail("items[$i].quantity", "تعداد باید حداقل ۱ باشد.")
            SaleLine(newId("line"), s.id, s.name, s.price, qty)
        }
        c.done("اطلاعات فروش حضوری کامل یا معتبر نیست.")
        val discount = b.long("discount") ?: 0; val tip = b.long("tip") ?: 0
        val subtotal = lines.sumOf { it.unit * it.qty }
        if (discount < 0 || discount > subtotal) throw bad("تخفیف نمی‌تواند از جمع خدمات بیشتر یا منفی باشد.", "discount" to "تخفیف نامعتبر است.")
        if (tip < 0) throw bad("انعام نمی‌تواند منفی باشد.", "tip" to "انعام نامعتبر است.")
        val sale = Sale(newId("sale"), cu?.name ?: b.text("customerName") ?: "مشتری حضوری", cu?.id, br?.userId, lines, discount, tip, method(b, "paymentMethod", "CASH")!!, nowLocal())
        sales += sale
        return view(sale)
    }

    fun receipts(pg: Int, ps: Int): QuickReceiptSnapshot {
        val (items, pagination) = page(receipts.sortedByDescending { it.at }.map(::view), pg, ps)
        return QuickReceiptSnapshot(items, pagination, barbers.map { QuickReceiptBarber(it.userId, it.name) })
    }

    fun createReceipt(b: Body): QuickReceipt {
        val amount = b.long("amount") ?: 0
        if (amount <= 0) throw bad("مبلغ دریافت باید بیشتر از صفر باشد.", "amount" to "مبلغ نامعتبر است.")
        val r = Receipt(newId("rcpt"), b.text("displayName") ?: "مشتری حضوری", b.text("serviceName") ?: "", amount, method(b, "paymentMethod", "CASH")!!, b.text("notes"), nowLocal())
        receipts += r
        return view(r)
    }

    fun completeReceipt(b: Body): QuickReceipt {
        val id = b.text("id") ?: throw bad("شناسه رسید را وارد کنید.", "id" to "شناسه لازم است.")
        val r = receipts.find { it.id == id } ?: throw notFound("رسید پیدا نشد.")
        val c = Checks()
        val br = pick(c, b, "barberUserId", null, "آرایشگر پیدا نشد.", ::barber)
        c.done()
        b.text("displayName")?.let { r.displayName = it }; b.text("serviceName")?.let { r.serviceName = it }
        br?.let { r.barberUserId = it.userId }; if (b.has("notes")) r.notes = b.text("notes")
        r.needsDetails = false; r.updatedAt = nowLocal()
        return view(r)
    }

    // ---- expenses ----
    fun expenses(q: Map<String, String>, pg: Int, ps: Int): ExpenseListResponse {
        val from = parseDate(q["startDate"], "startDate"); val to = parseDate(q["endDate"], "endDate")
        val list = expenses.filter { (from == null || !it.date.isBefore(from)) && (to == null || !it.date.isAfter(to)) }.asReversed().sortedByDescending { it.date }
        val (items, pagination) = page(list.map(::view), pg, ps)
        return ExpenseListResponse(items, pagination)
    }

    fun createExpense(b: Body): Expense {
        val c = Checks()
        val title = b.text("title"); if (title == null) c.fail("title", "عنوان هزینه را وارد کنید.")
        val amount = b.long("amount"); if (amount == null || amount <= 0) c.fail("amount", "مبلغ باید بیشتر از صفر باشد.")
        c.done("اطلاعات هزینه کامل یا معتبر نیست.")
        val e = Exp(newId("exp"), title!!, b.text("category") ?: "سایر", amount!!, parseDate(b.str("expenseDate"), "expenseDate") ?: today(), method(b, "paymentMethod", null), b.text("notes"))
        expenses += e
        return view(e)
    }

    fun voidExpense(b: Body): Expense {
        if ((b.text("action") ?: "void").lowercase() != "void") throw bad("عملیات نامعتبر است.", "action" to "فقط void")
        val id = b.text("expenseId") ?: throw bad("شناسه هزینه را وارد کنید.", "expenseId" to "شناسه لازم است.")
        val e = expenses.find { it.id == id } ?: throw notFound("هزینه پیدا نشد.")
        val reason = b.text("reason") ?: throw bad("دلیل ابطال را وارد کنید.", "reason" to "دلیل لازم است.")
        if (b.bool("confirmed") != true) throw bad("ابطال هزینه باید تأیید شود.", "confirmed" to "confirmed باید true باشد.")
        if (e.status == "VOID") throw bad("این هزینه قبلاً باطل شده است.")
        e.status = "VOID"
        e.notes = listOfNotNull(e.notes, "دلیل ابطال: $reason").joinToString("\n")
        return view(e)
    }

    // ---- reports ----
    fun report(q: Map<String, String>, pg: Int, ps: Int): ReportResponse {
        val t = today()
        val (from, to) = when (q["range"]?.ifBlank { null } ?: "today") {
            "today" -> t to t
            "week" -> t.minusDays(6) to t
            "month" -> t.minusDays(29) to t
            "custom" -> {
                val s = parseDate(q["startDate"], "startDate"); val e = parseDate(q["endDate"], "endDate")
                if (s == null || e == null) throw bad("برای بازه دلخواه تاریخ شروع و پایان را وارد کنید.", *listOfNotNull(("startDate" to "تاریخ شروع لازم است.").takeIf { s == null }, ("endDate" to "تاریخ پایان لازم است.").takeIf { e == null }).toTypedArray())
                if (s.isAfter(e)) throw bad("تاریخ شروع نباید بعد از تاریخ پایان باشد.", "startDate" to "بازه نامعتبر است.")
                s to e
            }
            else -> throw bad("بازه گزارش باید today، week، month یا custom باشد.", "range" to "بازه نامعتبر است.")
        }
        val ap = appts.filter { it.start.toLocalDate() in from..to }.sortedBy { it.start }
        val qs = queue.filter { it.at.toLocalDate() in from..to }
        val done = ap.filter { it.status == "COMPLETED" }
        val sl = sales.filter { it.at.toLocalDate() in from..to }
        val top = (done.map { a -> Triple(a.serviceId, 1, payments.filter { it.apptId == a.id }.sumOf { it.amount }) } +
            sl.flatMap { s -> s.lines.map { Triple(it.serviceId, it.qty, it.unit * it.qty) } })
            .groupBy { it.first }.map { (sid, l) -> ReportService(sid, svc(sid)?.name ?: sid, l.sumOf { it.second }, money(l.sumOf { it.third })) }
            .sortedWith(compareByDescending<ReportService> { it.count }.thenByDescending { it.revenue.amountToman })
        val perf = barbers.map { b ->
            val mine = ap.filter { it.barberUserId == b.userId }
            val (rev, tips) = money2(from, to, b.userId)
            ReportBarberPerformance(b.userId, b.name, mine.size, mine.count { it.status == "COMPLETED" }, money(rev), money(tips))
        }
        val daily = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.map { d -> money2(d, d).let { DailyRevenue(d.toString(), jalali(d), money(it.first), money(it.second)) } }.toList()
        return ReportResponse(ReportRange(dt(from), dt(to.atTime(23, 59, 59))), summary(from, to), mpage(ap.map(::view), pg, ps),
            mpage(qs.sortedBy { it.at }.map(::view), pg, ps),
            ReportQueueSummary(qs.size, qs.count { it.status == "WAITING" }, qs.count { it.status == "CALLED" }, qs.count { it.status == "IN_SERVICE" }),
            top, perf, daily)
    }

    // ---- assistant: a plain rule-based helper answering from the store ----
    fun assistant(b: Body): AssistantResponse {
        if ("assistant" !in modules) throw notFound("دستیار هوشمند برای این آرایشگاه فعال نیست.")
        val msg = b.text("message") ?: throw bad("پیام را وارد کنید.", "message" to "پیام خالی است.")
        val id = b.text("conversationId") ?: newId("conv")
        val c = convos.getOrPut(id) { Convo() }
        if (c.until?.isBefore(nowLocal()) == true) { c.pending = null; c.until = null }
        val waiting = activeQueue().filter { it.status == "WAITING" }
        val reply = when {
            c.pending != null && (msg.contains("تأیید") || msg.contains("تایید")) -> {
                c.pending = null; c.until = null
                if (waiting.isEmpty()) "مشتری منتظری در صف نیست؛ کاری انجام نشد." else callNext().let { "«${it.displayName}» فراخوانی شد. ${fa(activeQueue().count { q -> q.status == "WAITING" })} نفر هنوز منتظرند." }
            }
            c.pending != null && msg.contains("لغو") -> { c.pending = null; c.until = null; "درخواست فراخوانی لغو شد و کاری انجام نشد." }
            msg.contains("فراخوانی") -> if (waiting.isEmpty()) "مشتری منتظری در صف نیست." else {
                c.until = nowLocal().plusMinutes(5); c.pending = PendingConfirmation("queue.call_next", isoAt(c.until!!))
                "نفر بعدی صف «${waiting.first().displayName}» است. برای فراخوانی «تأیید» و برای انصراف «لغو» را بفرستید."
            }
            msg.contains("صف") -> "در حال حاضر ${fa(waiting.size)} نفر در صف منتظرند و ${fa(activeQueue().size)} نفر در کل صف فعال هستند."
            msg.contains("امروز") || msg.contains("نوبت") -> summary(today(), today()).let {
                "امروز ${fa(it.totalBookings)} نوبت ثبت شده (${fa(it.completedAppointments)} انجام‌شده، ${fa(it.cancellations)} لغوشده) و درآمد امروز ${it.revenue.formattedFa} است."
            }
            else -> "من می‌توانم درباره نوبت‌ها و درآمد امروز یا وضعیت صف پاسخ بدهم، یا با «فراخوانی» نفر بعدی صف را صدا بزنم."
        }
        c.messages += AssistantMessage("user", msg); c.messages += AssistantMessage("assistant", reply)
        return AssistantResponse(id, reply, c.messages.toList(), c.pending)
    }
}
