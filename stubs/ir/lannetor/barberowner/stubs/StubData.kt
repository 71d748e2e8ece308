// Stand-in for the barbershop's backend (not the real server), written for this project's tests and start: data, routes, rules.
package ir.lannetor.barberowner.stubs

import ir.lannetor.barberowner.data.*
import java.time.LocalDate
import java.time.LocalDateTime

private val APPT_STATUSES = listOf("PENDING", "CONFIRMED", "ARRIVED", "IN_PROGRESS", "COMPLETED", "CANCELLED", "NO_SHOW")
private val BOOKED = listOf("PENDING", "CONFIRMED")
private val ACTIVE = listOf("WAITING", "CALLED", "IN_SERVICE")
private val QUEUE_NEXT = mapOf("WAITING" to "CALLED", "CALLED" to "IN_SERVICE", "IN_SERVICE" to "COMPLETED")
private val QUEUE_FA = mapOf("WAITING" to "در انتظار", "CALLED" to "فراخوانده‌شده", "IN_SERVICE" to "در حال خدمت", "COMPLETED" to "تمام‌شده", "CANCELLED" to "لغوشده")
private const val WALK_IN = "مشتری حضوری"
private const val NO_WAITING = "مشتری منتظری در صف نیست."

internal class Barber(val id: String, val userId: String, val name: String, val specialties: String, val serviceIds: List<String>) {
    val ref get() = BarberRef(userId, name)
}
internal class Svc(val id: String, val name: String, val category: String, val minutes: Int, val price: Long) {
    val ref get() = ServiceRef(id, name, minutes, money(price))
}
internal class Cust(val id: String, var name: String, var phone: String?, var email: String?, val tags: List<CustomerTag>, val createdAt: LocalDateTime) {
    val profileId get() = id.replace("cus-", "prf-")
    val ref get() = CustomerRef(id, name, email, phone)
    val walkIn get() = WalkInCustomer(id, name, email, phone)
    var notes: String? = null; var preferences: String? = null; var prefAt: LocalDateTime? = null
    var channel: String? = "SMS"; var sms = true; var emailOk = false; var whatsapp = false
}
internal class Pay(val id: String, val amount: Long, val tip: Long, val method: String, val at: LocalDateTime)
internal class Appt(val id: String, val cust: Cust, val svc: Svc, val barber: Barber, val start: LocalDateTime, var status: String, val notes: String? = null) {
    val end: LocalDateTime get() = start.plusMinutes(svc.minutes.toLong())
    val pays = mutableListOf<Pay>()
    val paid get() = pays.sumOf { it.amount }
    val paymentState get() = if (paid <= 0 && svc.price > 0) "UNPAID" else if (paid < svc.price) "PARTIAL" else "PAID"
}
internal class QItem(val id: String, val name: String, val cust: Cust?, val svc: Svc, var barber: Barber?, val at: LocalDateTime) { var status = "WAITING" }
internal class SaleLine(val id: String, val svc: Svc, val qty: Int)
internal class Sale(val id: String, val name: String, val cust: Cust?, val barber: Barber?, val lines: List<SaleLine>, val discount: Long, val tip: Long, val method: String, val at: LocalDateTime) {
    val subtotal get() = lines.sumOf { it.svc.price * it.qty }
    val total get() = subtotal - discount + tip
}
internal class Receipt(val id: String, var name: String, var service: String, val amount: Long, val method: String, var notes: String?, val at: LocalDateTime) {
    var needsDetails = true; var barber: Barber? = null; var updatedAt: LocalDateTime? = null
}
internal class Exp(val id: String, val title: String, val category: String, val amount: Long, val date: LocalDate, val method: String?, var notes: String?) { var status = "RECORDED" }
internal class Convo { val messages = mutableListOf<AssistantMessage>(); var pending: PendingConfirmation? = null }

internal class StubStore(val modules: List<String>) {
    val owner = OwnerUser("owner-1", "رضا احمدی", BarberStubServer.OWNER_EMAIL, "OWNER")
    val shop = BootstrapShop("shop-1", "آرایشگاه ستاره", "setareh", "آرایشگاه مردانه", "BOTH", "تهران، ولیعصر ۱۲۰", "021-88776655", null,
        "09:00", "21:00", "Asia/Tehran", "TEAM")
    var seq = 100
    fun newId(prefix: String) = "$prefix-${++seq}"
    val barbers = listOf(
        Barber("barber-1", "user-barber-1", "علی رضایی", "فید", listOf("svc-1", "svc-2", "svc-3")),
        Barber("barber-2", "user-barber-2", "محمد کریمی", "ریش", listOf("svc-1", "svc-2", "svc-3")),
        Barber("barber-3", "user-barber-3", "حسین موسوی", "رنگ", listOf("svc-1", "svc-4", "svc-5")))
    val services = listOf(
        Svc("svc-1", "اصلاح مو", "مو", 30, 150_000), Svc("svc-2", "اصلاح ریش", "ریش", 20, 80_000),
        Svc("svc-3", "اصلاح مو و ریش", "پکیج", 45, 200_000), Svc("svc-4", "رنگ مو", "رنگ", 60, 350_000),
        Svc("svc-5", "کراتینه", "مراقبت مو", 90, 600_000))
    val customers = mutableListOf<Cust>()
    val appts = mutableListOf<Appt>()
    val queue = mutableListOf<QItem>()
    val sales = mutableListOf<Sale>()
    val receipts = mutableListOf<Receipt>()
    val expenses = mutableListOf<Exp>()
    val convos = mutableMapOf<String, Convo>()

    init {
        val d = today(); val now = nowLocal()
        fun ago(days: Long, h: Int, m: Int = 0) = d.minusDays(days).atTime(h, m)
        fun earlier(min: Long) = maxOf(now.minusMinutes(min), d.atStartOfDay())
        val regular = CustomerTag("tag-2", "مشتری ثابت", "#2E7D32")
        customers += listOf(
            Cust("cus-1", "امیر حسینی", "09121234567", "amir@example.com", listOf(CustomerTag("tag-1", "ویژه", "#D4AF37"), regular), ago(200, 10)),
            Cust("cus-2", "سعید محمدی", "09351234567", "saeed@example.com", listOf(regular), ago(120, 12)),
            Cust("cus-3", "مهدی کاظمی", "09191234567", "mahdi@example.com", listOf(regular), ago(90, 16)),
            Cust("cus-4", "پویا نوری", "09131234567", "pouya@example.com", listOf(CustomerTag("tag-3", "مشتری جدید", "#1565C0")), ago(10, 18)),
            Cust("cus-5", "کیان جعفری", "09221234567", "kian@example.com", emptyList(), ago(3, 11)))
        val (c1, c2, c3, c4, c5) = customers
        val (b1, b2, b3) = barbers
        val (s1, s2, s3, s4) = services
        c1.apply { notes = "فقط با علی"; preferences = "فید کوتاه"; whatsapp = true }
        c3.apply { channel = "EMAIL"; emailOk = true }
        c5.apply { channel = null; sms = false }
        fun book(id: String, c: Cust, s: Svc, b: Barber, at: LocalDateTime, st: String) = Appt(id, c, s, b, at, st).also { appts += it }
        book("apt-1", c1, s1, b1, ago(0, 10), "COMPLETED")
        book("apt-2", c2, s3, b2, ago(0, 12), "CONFIRMED")
        book("apt-3", c3, s4, b3, ago(0, 14, 30), "PENDING")
        book("apt-4", c4, s2, b1, ago(0, 17), "CONFIRMED")
        book("apt-5", c5, s1, b2, ago(0, 19), "CANCELLED")
        book("apt-6", c1, s3, b2, ago(1, 11), "COMPLETED").pays += Pay("pay-1", 200_000, 30_000, "CARD", ago(1, 11, 50))
        book("apt-7", c2, s1, b1, ago(3, 16), "COMPLETED").pays += Pay("pay-2", 150_000, 0, "CASH", ago(3, 16, 35))
        book("apt-8", c1, s2, b1, ago(5, 18), "NO_SHOW")
        queue += QItem("q-1", "نیما صادقی", null, s1, null, earlier(40))
        queue += QItem("q-2", c5.name, c5, s2, b2, earlier(25))
        queue += QItem("q-3", "بهراد امینی", null, s3, null, earlier(10))
        sales += Sale("sale-1", c3.name, c3, b1, listOf(SaleLine("line-1", s2, 1)), 0, 20_000, "CASH", earlier(90))
        sales += Sale("sale-2", WALK_IN, null, b3, listOf(SaleLine("line-2", s1, 2)), 30_000, 0, "CARD", ago(2, 13, 15))
        receipts += Receipt("rcpt-1", WALK_IN, "", 120_000, "CASH", null, earlier(60))
        expenses += Exp("exp-1", "قبض برق", "قبوض", 320_000, d.minusDays(3), "TRANSFER", null)
        expenses += Exp("exp-2", "خرید لوازم اصلاح", "لوازم", 450_000, d, "CASH", "تیغ")
    }

    fun svc(x: String?) = services.find { it.id == x }
    fun cust(x: String) = customers.find { it.id == x || it.profileId == x }
    fun custOr404(id: String) = cust(id) ?: throw notFound("مشتری پیدا نشد.")
    fun appt(id: String) = appts.find { it.id == id } ?: throw notFound("نوبت پیدا نشد.")
    fun entry(id: String) = queue.find { it.id == id } ?: throw notFound("نوبت صف پیدا نشد.")
    fun view(a: Appt) = Appointment(a.id, a.cust.ref, a.svc.ref, a.barber.ref, dt(a.start), dt(a.end), a.status, money(a.svc.price), money(0), a.paymentState)
    /** Positions follow arrival order; the wait is the service time of the active entries ahead. */
    fun view(q: QItem): QueueEntry {
        val ahead = activeQueue().takeWhile { it != q }.takeIf { q.status in ACTIVE }
        return QueueEntry(q.id, q.name, q.cust?.ref, q.svc.ref, q.barber?.ref, q.status, ahead?.size?.plus(1) ?: 0, ahead?.sumOf { it.svc.minutes } ?: 0, dt(q.at))
    }
    fun view(s: Sale) = WalkInSale(s.id, s.name, money(s.subtotal), money(s.discount), money(s.tip), money(s.total), s.method, "PAID", dt(s.at), dt(s.at),
        s.cust?.walkIn, s.barber?.ref, s.lines.map { WalkInSaleItem(it.id, it.svc.name, money(it.svc.price), it.qty) })
    fun view(r: Receipt) = QuickReceipt(r.id, r.name, r.service, money(r.amount), r.method, r.needsDetails, r.barber?.userId, r.barber?.ref, r.notes, dt(r.at), r.updatedAt?.let(::dt), owner.name)
    fun view(e: Exp) = Expense(e.id, e.title, e.category, money(e.amount), dt(e.date), e.method, e.status, e.notes)
    fun view(p: Pay) = PaymentRecord(p.id, money(p.amount), money(p.tip), p.method, "PAID", dt(p.at))
    fun walkInServices() = services.map { WalkInService(it.id, it.name, "BOTH", money(it.price), it.minutes) }
    fun walkInBarbers() = barbers.map { WalkInBarber(it.id, it.userId, it.name, it.serviceIds) }
    fun apptsIn(from: LocalDate, to: LocalDate = from) = appts.filter { it.start.toLocalDate() in from..to }.sortedBy { it.start }
    fun salesIn(from: LocalDate, to: LocalDate) = sales.filter { it.at.toLocalDate() in from..to }
    fun historyOf(c: Cust) = appts.filter { it.cust == c }.sortedByDescending { it.start }
    fun activeQueue() = queue.filter { it.status in ACTIVE }
    fun search(query: String?) = query.orEmpty().trim().lowercase().let { q -> customers.filter { c -> listOfNotNull(c.name, c.phone, c.email).any { q in it.lowercase() } } }

    fun method(b: Body, key: String = "paymentMethod") =
        b.text(key)?.uppercase()?.also { if (it !in listOf("CASH", "CARD", "TRANSFER")) throw bad("روش پرداخت نامعتبر است.", key) }
    fun Checks.pickCustomer(missing: String? = null) = pick("customerId", missing, "مشتری پیدا نشد.", ::cust)
    fun Checks.pickService() = pick("serviceId", "خدمت را انتخاب کنید.", "خدمت پیدا نشد.", ::svc)
    fun Checks.pickBarber(required: Boolean = false) =
        pick("barberUserId", "آرایشگر را انتخاب کنید.".takeIf { required }, "آرایشگر پیدا نشد.") { x -> barbers.find { it.userId == x || it.id == x } }

    /** Revenue (payments, sales without tips) and tips between two dates, for one barber or all. */
    fun takings(from: LocalDate, to: LocalDate, b: Barber? = null): Pair<Long, Long> {
        val p = appts.filter { b == null || it.barber == b }.flatMap { it.pays }.filter { it.at.toLocalDate() in from..to }
        val s = salesIn(from, to).filter { b == null || it.barber == b }
        return p.sumOf { it.amount } + s.sumOf { it.total - it.tip } to p.sumOf { it.tip } + s.sumOf { it.tip }
    }

    fun summary(from: LocalDate, to: LocalDate = from): DashboardSummary {
        val a = apptsIn(from, to)
        fun count(s: String) = a.count { it.status == s }
        fun rate(k: Int) = if (a.isEmpty()) 0.0 else Math.round(k * 10000.0 / a.size) / 10000.0
        val (rev, tips) = takings(from, to)
        return DashboardSummary(a.size, a.count { it.start.toLocalDate() == today() }, count("COMPLETED"), count("COMPLETED") + salesIn(from, to).sumOf { s -> s.lines.sumOf { it.qty } },
            count("CANCELLED"), count("NO_SHOW"), rate(count("CANCELLED")), rate(count("NO_SHOW")), barbers.size, money(rev), money(tips), activeQueue().count { it.at.toLocalDate() in from..to })
    }

    fun capabilities() = modules.map { if (it == "reports") "reports.view" else "$it.manage" }
    fun session(access: String, refresh: String, seconds: Long) =
        MobileSession(access, refresh, seconds, owner, ShopSummary(shop.id, shop.name, shop.address, shop.timezone), capabilities(), owner.name, shop.name)

    /** Answers one owner call; [r] is the method and the path with its id segment replaced by a star. */
    fun route(r: String, id: String, q: Query, body: Lazy<Body>): Any {
        val b by body
        return when (r) {
            "GET bootstrap" -> {
                val on = "assistant" in modules
                OwnerBootstrapResponse(owner, shop, shop.timezone,
                    BootstrapPermissions(listOf("shop.owner", "staff.manage", "settings.manage"), capabilities(), if (on) listOf("assistant.chat", "queue.call_next") else emptyList()),
                    modules, BootstrapToday(dt(today()), summary(today())),
                    if (on) AssistantAvailability(true, true) else AssistantAvailability(reason = "دستیار هوشمند برای این آرایشگاه فعال نیست."))
            }
            "GET dashboard" -> {
                val t = apptsIn(today()); val now = nowLocal()
                val next = t.firstOrNull { it.status !in listOf("CANCELLED", "NO_SHOW", "COMPLETED") && it.start >= now } ?: t.firstOrNull { it.status in BOOKED }
                DashboardResponse(dt(today()), summary(today()), next?.let(::view), page(t.map(::view), q), page(activeQueue().map(::view), q),
                    barbers.map { ActiveBarber(it.id, it.userId, it.name, it.specialties) })
            }
            "GET appointments" -> {
                val from = parseDate(q["date"], "date") ?: today()
                val days = when (q["range"]?.ifBlank { null } ?: "day") { "day" -> 0L; "week" -> 6L; else -> throw bad("بازه باید day یا week باشد.", "range") }
                page(apptsIn(from, from.plusDays(days)).map(::view), q)
            }
            "POST appointments" -> {
                val c = Checks(b)
                val cu = c.pickCustomer("مشتری را انتخاب کنید."); val s = c.pickService(); val br = c.pickBarber(true)
                val start = c.pick("startAt", "زمان نوبت را وارد کنید.", "زمان نوبت باید به شکل yyyy-MM-ddTHH:mm باشد.") { runCatching { LocalDateTime.parse(it).withNano(0) }.getOrNull() }
                c.done("اطلاعات نوبت کامل یا معتبر نیست.")
                view(Appt(newId("apt"), cu!!, s!!, br!!, start!!, "CONFIRMED", b.text("notes")).also { appts += it })
            }
            "GET appointments/*" -> appt(id).let { a ->
                AppointmentDetails(view(a), historyOf(a.cust).filter { it != a }.map { AppointmentHistory(it.id, it.status, dt(it.start), ServiceHistory(it.svc.id, it.svc.name), it.barber.ref) })
            }
            "PATCH appointments/*/status" -> appt(id).let { a ->
                a.status = b.text("status")?.uppercase()?.takeIf { it in APPT_STATUSES } ?: throw bad("وضعیت نوبت نامعتبر است.", "status")
                view(a)
            }
            "POST appointments/*/arrive" -> appt(id).let { a ->
                a.status = "ARRIVED"
                queue += QItem(newId("q"), a.cust.name, a.cust, a.svc, a.barber, nowLocal())
                view(a)
            }
            "GET booking-options" -> BookingOptions(BookingShop(shop.id, shop.name, shop.slug, shop.audience), search(q["query"]).map { it.ref },
                services.map { BookingService(it.id, it.name, it.category, "BOTH", it.minutes, money(it.price)) }, barbers.map { BookingBarber(it.id, it.userId, it.name, it.serviceIds) })
            "GET queue" -> page(activeQueue().map(::view), q).run {
                QueueResponse(items, pagination, true, apptsIn(today()).filter { it.status in BOOKED }.map(::view), walkInServices(), customers.map { it.walkIn }, walkInBarbers())
            }
            "POST queue" -> {
                val c = Checks(b)
                val cu = c.pickCustomer()
                val name = cu?.name ?: b.text("customerName")
                if (name == null && b.text("customerId") == null) c.fail("customerName", "نام مشتری را وارد کنید یا مشتری را انتخاب کنید.")
                val s = c.pickService(); val br = c.pickBarber()
                c.done("اطلاعات مراجعه کامل یا معتبر نیست.")
                view(QItem(newId("q"), name!!, cu, s!!, br, nowLocal()).also { queue += it })
            }
            "POST queue/call-next" -> callNext()
            "POST queue/*/assign" -> entry(id).let { e -> Checks(b).run { e.barber = pickBarber(true) ?: e.barber; done() }; view(e) }
            // Entries go WAITING → CALLED → IN_SERVICE → COMPLETED, or to CANCELLED while still active.
            "PATCH queue/*" -> entry(id).let { e ->
                val s = b.text("status")?.uppercase()
                if (s == null || QUEUE_NEXT[e.status] != s && (s != "CANCELLED" || e.status !in ACTIVE))
                    throw bad("تغییر وضعیت از «${QUEUE_FA[e.status]}» به «${QUEUE_FA[s] ?: s ?: "خالی"}» مجاز نیست.", "status")
                e.status = s
                view(e)
            }
            "GET customers" -> page(search(q["query"]).map { Customer(it.id, it.profileId, it.name, it.phone, it.email, lastVisit(it)) }, q)
            "GET customers/*" -> crm(custOr404(id))
            "PATCH customers/*" -> custOr404(id).let { c ->
                if (b.has("name") && b.text("name") == null) throw bad("نام مشتری نمی‌تواند خالی باشد.", "name")
                b.text("name")?.let { c.name = it }
                b.ifHas("phone") { c.phone = it }; b.ifHas("email") { c.email = it }
                b.ifHas("notes") { c.notes = it }; b.ifHas("preferences") { c.preferences = it }
                if (listOf("preferredChannel", "smsConsent", "emailConsent", "whatsappConsent").any(b::has)) {
                    b.ifHas("preferredChannel") { c.channel = it?.uppercase() }
                    b.bool("smsConsent")?.let { c.sms = it }; b.bool("emailConsent")?.let { c.emailOk = it }; b.bool("whatsappConsent")?.let { c.whatsapp = it }
                    c.prefAt = nowLocal()
                }
                crm(c)
            }
            "GET checkout/*" -> checkout(appt(id))
            "POST checkout/*/payments" -> appt(id).let { a ->
                val amount = b.long("amount") ?: 0; val tip = b.long("tip") ?: 0
                if (amount <= 0) throw bad("مبلغ پرداخت باید بیشتر از صفر باشد.", "amount")
                val m = method(b, "method") ?: throw bad("روش پرداخت را انتخاب کنید.", "method")
                val due = a.svc.price - a.paid
                if (amount > due) throw bad("مبلغ پرداخت از مانده حساب بیشتر است.", "amount")
                checkout(a, Pay(newId("pay"), amount, tip, m, nowLocal()).also { a.pays += it })
            }
            "GET walk-in-sales" -> page(sales.sortedByDescending { it.at }.map(::view), q).run {
                WalkInSaleSnapshot(shop.audience, items, pagination, walkInServices(), customers.map { it.walkIn }, walkInBarbers())
            }
            "POST walk-in-sales" -> createSale(b)
            "GET quick-receipts" -> page(receipts.sortedByDescending { it.at }.map(::view), q).run {
                QuickReceiptSnapshot(items, pagination, barbers.map { QuickReceiptBarber(it.userId, it.name) })
            }
            "POST quick-receipts" -> {
                val amount = b.long("amount") ?: 0
                if (amount <= 0) throw bad("مبلغ دریافت باید بیشتر از صفر باشد.", "amount")
                view(Receipt(newId("rcpt"), b.text("displayName") ?: WALK_IN, b.text("serviceName") ?: "", amount, method(b) ?: "CASH", b.text("notes"), nowLocal()).also { receipts += it })
            }
            "POST quick-receipts/complete" -> {
                val i = b.text("id") ?: throw bad("شناسه رسید را وارد کنید.", "id")
                val r = receipts.find { it.id == i } ?: throw notFound("رسید پیدا نشد.")
                Checks(b).run { r.barber = pickBarber() ?: r.barber; done() }
                b.text("displayName")?.let { r.name = it }; b.text("serviceName")?.let { r.service = it }; b.ifHas("notes") { r.notes = it }
                r.needsDetails = false; r.updatedAt = nowLocal()
                view(r)
            }
            "GET expenses" -> {
                val from = parseDate(q["startDate"], "startDate") ?: LocalDate.MIN; val to = parseDate(q["endDate"], "endDate") ?: LocalDate.MAX
                page(expenses.filter { it.date in from..to }.asReversed().sortedByDescending { it.date }.map(::view), q).run { ExpenseListResponse(items, pagination) }
            }
            "POST expenses" -> {
                val c = Checks(b)
                val title = c.need("title", "عنوان هزینه را وارد کنید.")
                val amount = b.long("amount"); if (amount == null || amount <= 0) c.fail("amount", "مبلغ باید بیشتر از صفر باشد.")
                c.done("اطلاعات هزینه کامل یا معتبر نیست.")
                view(Exp(newId("exp"), title!!, b.text("category") ?: "سایر", amount!!, parseDate(b.str("expenseDate"), "expenseDate") ?: today(), method(b), b.text("notes"))
                    .also { expenses += it })
            }
            // Voiding needs a reason, which goes into the notes; a void expense stays void.
            "PATCH expenses" -> {
                val e = expenses.find { it.id == b.text("expenseId") } ?: throw notFound("هزینه پیدا نشد.")
                val reason = b.text("reason") ?: throw bad("دلیل ابطال را وارد کنید.", "reason")
                if (e.status == "VOID") throw bad("این هزینه قبلاً باطل شده است.")
                e.status = "VOID"
                e.notes = listOfNotNull(e.notes, "دلیل ابطال: $reason").joinToString("\n")
                view(e)
            }
            "GET reports" -> report(q)
            "POST assistant" -> assistant(b)
            else -> throw notFound("مسیر پیدا نشد.")
        }
    }

    fun callNext(): QueueEntry {
        val q = queue.firstOrNull { it.status == "WAITING" } ?: throw bad(NO_WAITING)
        q.status = "CALLED"
        return view(q)
    }

    fun lastVisit(c: Cust) = (historyOf(c).filter { it.status == "COMPLETED" }.map { it.start } + sales.filter { it.cust == c }.map { it.at })
        .filter { it <= nowLocal() }.maxOrNull()?.let(::dt)

    fun crm(c: Cust): CustomerCrmResponse {
        val ap = historyOf(c)
        val wi = sales.filter { it.cust == c }.sortedByDescending { it.at }
        return CustomerCrmResponse(
            CustomerProfile(c.profileId, c.id, c.name, c.phone, c.email, true, c.notes, c.preferences, dt(c.createdAt)), c.tags,
            CustomerCommunicationPreference(c.channel, c.sms, c.emailOk, c.whatsapp, c.prefAt?.let(::dt)),
            CustomerVisitSummary(ap.size, ap.count { it.status == "COMPLETED" }, wi.size, lastVisit(c)),
            ap.map { a -> view(a).run { CustomerAppointmentHistory(id, status, startAt, endAt, a.notes, price, discountAmount, paymentState, service, barber) } },
            wi.map { s -> view(s).run { CustomerWalkInHistory(id, displayName, status, createdAt, subtotal, discountAmount, tip, totalAmount, barber,
                items.map { CustomerWalkInItem(it.id, it.serviceName, it.unitPrice, it.quantity) }) } })
    }

    fun checkout(a: Appt, payment: Pay? = null): CheckoutResponse {
        val price = a.svc.price; val paid = a.paid; val tips = a.pays.sumOf { it.tip }
        return CheckoutResponse(view(a), CheckoutTotals(money(price), money(0), money(price), money(paid), money(tips), money(paid + tips), money(price + tips), money(price - paid), a.paymentState),
            payment?.let(::view), CheckoutShop(shop.id, shop.name, shop.address, shop.phone, shop.timezone), a.pays.map(::view))
    }

    fun createSale(b: Body): WalkInSale {
        val c = Checks(b)
        val cu = c.pickCustomer(); val br = c.pickBarber()
        val items = b.list("items").orEmpty()
        if (items.isEmpty()) c.fail("items", "حداقل یک خدمت اضافه کنید.")
        val lines = items.mapIndexedNotNull { i, l ->
            val s = svc(l.text("serviceId")) ?: return@mapIndexedNotNull null.also { c.fail("items[$i].serviceId", "خدمت پیدا نشد.") }
            val qty = (l.long("quantity") ?: 1).toInt()
            if (qty < 1) c.fail("items[$i].quantity", "تعداد باید حداقل ۱ باشد.")
            SaleLine(newId("line"), s, qty)
        }
        c.done("اطلاعات فروش حضوری کامل یا معتبر نیست.")
        val discount = b.long("discount") ?: 0
        if (discount < 0 || discount > lines.sumOf { it.svc.price * it.qty }) throw bad("تخفیف نمی‌تواند از جمع خدمات بیشتر یا منفی باشد.", "discount")
        return view(Sale(newId("sale"), cu?.name ?: b.text("customerName") ?: WALK_IN, cu, br, lines, discount, b.long("tip") ?: 0, method(b) ?: "CASH", nowLocal())
            .also { sales += it })
    }

    fun report(q: Query): ReportResponse {
        val t = today()
        val (from, to) = when (q["range"]?.ifBlank { null } ?: "today") {
            "today" -> t to t
            "week" -> t.minusDays(6) to t
            "month" -> t.minusDays(29) to t
            "custom" -> {
                val s = parseDate(q["startDate"], "startDate"); val e = parseDate(q["endDate"], "endDate")
                if (s == null || e == null) throw bad("برای بازه دلخواه تاریخ شروع و پایان را وارد کنید.", if (s == null) "startDate" else "endDate")
                if (s > e) throw bad("تاریخ شروع نباید بعد از تاریخ پایان باشد.", "startDate")
                s to e
            }
            else -> throw bad("بازه گزارش باید today، week، month یا custom باشد.", "range")
        }
        val ap = apptsIn(from, to)
        val qs = queue.filter { it.at.toLocalDate() in from..to }.sortedBy { it.at }
        fun count(s: String) = qs.count { it.status == s }
        // Completed appointments count with what was paid for them, walk-in lines with their price.
        val top = (ap.filter { it.status == "COMPLETED" }.map { Triple(it.svc, 1, it.paid) } + salesIn(from, to).flatMap { s -> s.lines.map { Triple(it.svc, it.qty, it.svc.price * it.qty) } })
            .groupBy { it.first }.map { (s, l) -> ReportService(s.id, s.name, l.sumOf { it.second }, money(l.sumOf { it.third })) }
            .sortedWith(compareBy({ -it.count }, { -it.revenue.amountToman }))
        val perf = barbers.map { b ->
            val mine = ap.filter { it.barber == b }
            val (rev, tips) = takings(from, to, b)
            ReportBarberPerformance(b.userId, b.name, mine.size, mine.count { it.status == "COMPLETED" }, money(rev), money(tips))
        }
        val daily = from.datesUntil(to.plusDays(1)).map { d -> takings(d, d).let { DailyRevenue("$d", jalali(d), money(it.first), money(it.second)) } }
        return ReportResponse(ReportRange(dt(from), dt(to.atTime(23, 59, 59))), summary(from, to), page(ap.map(::view), q), page(qs.map(::view), q),
            ReportQueueSummary(qs.size, count("WAITING"), count("CALLED"), count("IN_SERVICE")), top, perf, daily.toList())
    }

    /** Rule-based; calling the next customer waits for «تأیید» or «لغو». */
    fun assistant(b: Body): AssistantResponse {
        if ("assistant" !in modules) throw notFound("دستیار هوشمند برای این آرایشگاه فعال نیست.")
        val msg = b.text("message") ?: throw bad("پیام را وارد کنید.", "message")
        val id = b.text("conversationId") ?: newId("conv")
        val c = convos.getOrPut(id) { Convo() }
        val waiting = queue.filter { it.status == "WAITING" }
        val reply = when {
            c.pending != null && ("تأیید" in msg || "تایید" in msg) -> {
                c.pending = null
                if (waiting.isEmpty()) "مشتری منتظری در صف نیست؛ کاری انجام نشد." else "«${callNext().displayName}» فراخوانی شد. ${fa(waiting.size - 1)} نفر هنوز منتظرند."
            }
            c.pending != null && "لغو" in msg -> { c.pending = null; "درخواست فراخوانی لغو شد و کاری انجام نشد." }
            "فراخوانی" in msg -> if (waiting.isEmpty()) NO_WAITING else {
                c.pending = PendingConfirmation("queue.call_next", dt(nowLocal().plusMinutes(5)).iso)
                "نفر بعدی صف «${waiting[0].name}» است. برای فراخوانی «تأیید» و برای انصراف «لغو» را بفرستید."
            }
            "صف" in msg -> "در حال حاضر ${fa(waiting.size)} نفر در صف منتظرند و ${fa(activeQueue().size)} نفر در کل صف فعال هستند."
            "امروز" in msg || "نوبت" in msg -> summary(today()).run {
                "امروز ${fa(totalBookings)} نوبت ثبت شده (${fa(completedAppointments)} انجام‌شده، ${fa(cancellations)} لغوشده) و درآمد امروز ${revenue.formattedFa} است."
            }
            else -> "من می‌توانم درباره نوبت‌ها و درآمد امروز یا وضعیت صف پاسخ بدهم، یا با «فراخوانی» نفر بعدی صف را صدا بزنم."
        }
        c.messages += AssistantMessage("user", msg); c.messages += AssistantMessage("assistant", reply)
        return AssistantResponse(id, reply, c.messages.toList(), c.pending)
    }
}
