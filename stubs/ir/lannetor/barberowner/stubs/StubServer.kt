// Stand-in for the barbershop's backend (not the real server): written for this project's tests and
// for starting the app without the real backend. HTTP, routing, auth, idempotency and the envelope.
package ir.lannetor.barberowner.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.lannetor.barberowner.data.LogoutResponse
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BarberStubServer(
    val accessTokenSeconds: Long = 900,
    val enabledModules: List<String> = ALL_MODULES,
) {
    companion object {
        val ALL_MODULES = listOf("appointments", "booking", "queue", "walk_in", "customers", "checkout", "expenses", "reports", "assistant")
        const val OWNER_EMAIL = "owner@example.com"
        const val OWNER_PASSWORD = "Owner#1234"
    }

    private class Session(val access: String, val refresh: String, val issuedAt: Long)

    private val store = StubStore(enabledModules)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val replays = HashMap<String, Pair<Int, String>>()
    private var requests = 0L
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var boundPort = 0

    val port: Int get() = boundPort
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Binds 127.0.0.1:[port]; 0 takes a free port the first time and the same port after a stop(). */
    @Synchronized
    fun start(port: Int = 0): BarberStubServer {
        if (server != null) return this
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "barber-stub").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", if (port == 0) boundPort else port), 0)
        s.createContext("/") { handle(it) }
        s.executor = pool
        s.start()
        server = s; executor = pool; boundPort = s.address.port
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, text) = try {
            synchronized(store) { dispatch(ex, "req-" + (++requests)) }
        } catch (e: Throwable) {
            fail(StubError(500, "INTERNAL_ERROR", "خطای داخلی سرور: ${e.message}"), "req-error")
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        try {
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange, rid: String): Pair<Int, String> {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body by lazy { parseBody(raw) }
        return try {
            when (path.take(3).joinToString("/")) {
                "api/mobile/auth" -> ok(auth(method, path.drop(3), body), rid)
                "api/mobile/owner" -> {
                    val user = authorize(ex)
                    val key = ex.requestHeaders.getFirst("Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() && (method == "POST" || method == "PATCH") }
                    key?.let { replays["$user|$it"] }?.let { return it }
                    ok(owner(method, path.drop(3), query(ex.requestURI.rawQuery)) { body }, rid).also { if (key != null) replays["$user|$key"] = it }
                }
                else -> throw notFound("مسیر پیدا نشد.")
            }
        } catch (e: StubError) {
            fail(e, rid)
        }
    }

    private fun ok(data: Any, rid: String): Pair<Int, String> {
        val o = JsonObject()
        o.addProperty("ok", true); o.add("data", gson.toJsonTree(data)); o.add("meta", meta(rid))
        return 200 to gson.toJson(o)
    }

    private fun fail(e: StubError, rid: String): Pair<Int, String> {
        val details = JsonArray()
        e.details.forEach { (p, m) -> details.add(JsonObject().apply { addProperty("path", p); addProperty("message", m) }) }
        val err = JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message); add("details", details) }
        val o = JsonObject()
        o.addProperty("ok", false); o.add("error", err); o.add("meta", meta(rid))
        return e.status to gson.toJson(o)
    }

    private fun meta(rid: String) = JsonObject().apply { addProperty("requestId", rid) }

    private fun parseBody(raw: String): Body {
        if (raw.isBlank()) return Body(JsonObject())
        val el = runCatching { JsonParser.parseString(raw) }.getOrNull()
        if (el == null || !el.isJsonObject) throw bad("بدنه درخواست باید یک شیء JSON معتبر باشد.")
        return Body(el.asJsonObject)
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2).map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
        k to v
    }

    // ---- auth ----
    private fun token() = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun issue(): Any {
        val s = Session(token(), token(), System.currentTimeMillis())
        byAccess[s.access] = s; byRefresh[s.refresh] = s
        return store.session(s.access, s.refresh, accessTokenSeconds)
    }

    private fun authorize(ex: HttpExchange): String {
        val header = ex.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        val s = byAccess[token] ?: throw StubError(401, "UNAUTHORIZED", "برای این کار باید وارد حساب شوید.")
        if (System.currentTimeMillis() - s.issuedAt >= accessTokenSeconds * 1000) throw StubError(401, "SESSION_EXPIRED", "نشست منقضی شده است.")
        return store.owner.id
    }

    private fun auth(method: String, p: List<String>, b: Body): Any {
        if (method != "POST" || p.size != 1) throw notFound("مسیر پیدا نشد.")
        return when (p[0]) {
            "login" -> {
                val c = Checks()
                val email = b.text("email"); val password = b.str("password")?.takeIf { it.isNotEmpty() }
                if (email == null) c.fail("email", "ایمیل را وارد کنید.")
                if (password == null) c.fail("password", "رمز عبور را وارد کنید.")
                c.done("ایمیل و رمز عبور را وارد کنید.")
                if (!email.equals(OWNER_EMAIL, ignoreCase = true) || password != OWNER_PASSWORD) throw StubError(401, "UNAUTHORIZED", "ایمیل یا رمز عبور اشتباه است.")
                issue()
            }
            "refresh" -> {
                b.text("refreshToken")?.let { byRefresh.remove(it) } ?: throw StubError(401, "UNAUTHORIZED", "نشست معتبر نیست؛ دوباره وارد شوید.")
                issue()
            }
            "logout" -> {
                b.text("refreshToken")?.let { byRefresh.remove(it) }?.let { byAccess.remove(it.access) }
                LogoutResponse(true)
            }
            else -> throw notFound("مسیر پیدا نشد.")
        }
    }

    // ---- owner routes ----
    private fun owner(m: String, p: List<String>, q: Map<String, String>, body: () -> Body): Any {
        val pg = q["page"]?.toIntOrNull() ?: 1
        val ps = q["pageSize"]?.toIntOrNull() ?: 20
        val s = store
        fun on(method: String, pattern: String): List<String>? {
            val segs = pattern.split('/')
            if (method != m || segs.size != p.size) return null
            if (segs.indices.any { segs[it] != "*" && segs[it] != p[it] }) return null
            return segs.indices.filter { segs[it] == "*" }.map { p[it] }
        }
        on("GET", "bootstrap")?.let { return s.bootstrap() }
        on("GET", "dashboard")?.let { return s.dashboard(pg, ps) }
        on("GET", "appointments")?.let { return s.appointments(q, pg, ps) }
        on("POST", "appointments")?.let { return s.createAppointment(body()) }
        on("GET", "appointments/*")?.let { return s.appointment(it[0]) }
        on("PATCH", "appointments/*/status")?.let { return s.setAppointmentStatus(it[0], body()) }
        on("POST", "appointments/*/arrive")?.let { return s.arrive(it[0]) }
        on("GET", "booking-options")?.let { return s.bookingOptions(q["query"]) }
        on("GET", "queue")?.let { return s.queue(pg, ps) }
        on("POST", "queue")?.let { return s.createQueue(body()) }
        on("POST", "queue/call-next")?.let { return s.callNext() }
        on("POST", "queue/*/assign")?.let { return s.assignQueue(it[0], body()) }
        on("PATCH", "queue/*")?.let { return s.patchQueue(it[0], body()) }
        on("GET", "customers")?.let { return s.customers(q["query"], pg, ps) }
        on("GET", "customers/*")?.let { return s.crm(it[0]) }
        on("PATCH", "customers/*")?.let { return s.updateCustomer(it[0], body()) }
        on("GET", "checkout/*")?.let { return s.checkout(it[0]) }
        on("POST", "checkout/*/payments")?.let { return s.pay(it[0], body()) }
        on("GET", "walk-in-sales")?.let { return s.walkIns(pg, ps) }
        on("POST", "walk-in-sales")?.let { return s.createSale(body()) }
        on("GET", "quick-receipts")?.let { return s.receipts(pg, ps) }
        on("POST", "quick-receipts")?.let { return s.createReceipt(body()) }
        on("POST", "quick-receipts/complete")?.let { return s.completeReceipt(body()) }
        on("GET", "expenses")?.let { return s.expenses(q, pg, ps) }
        on("POST", "expenses")?.let { return s.createExpense(body()) }
        on("PATCH", "expenses")?.let { return s.voidExpense(body()) }
        on("GET", "reports")?.let { return s.report(q, pg, ps) }
        on("POST", "assistant")?.let { return s.assistant(body()) }
        throw notFound("مسیر پیدا نشد.")
    }
}

/** Runs the stand-in alone: -Dstub.port (8080), -Dstub.tokenSeconds (900), -Dstub.modules (comma list). */
fun main() {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: 8080
    val seconds = System.getProperty("stub.tokenSeconds")?.toLongOrNull() ?: 900
    val modules = System.getProperty("stub.modules")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: BarberStubServer.ALL_MODULES
    val server = BarberStubServer(seconds, modules).start(port)
    println("Barber stub server listening on ${server.baseUrl} (login ${BarberStubServer.OWNER_EMAIL} / ${BarberStubServer.OWNER_PASSWORD})")
    CountDownLatch(1).await()
}
