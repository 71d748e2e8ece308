// Stand-in for the barbershop's backend (not the real server), written for this project's tests and start: HTTP and auth.
package ir.lannetor.barberowner.stubs

import com.google.gson.*
import com.sun.net.httpserver.*
import ir.lannetor.barberowner.data.LogoutResponse
import java.net.*
import java.util.UUID
import java.util.concurrent.*

class BarberStubServer(
    val accessTokenSeconds: Long = 900,
    val enabledModules: List<String> = ALL_MODULES,
) {
    companion object {
        val ALL_MODULES = listOf("appointments", "booking", "queue", "walk_in", "customers", "checkout", "expenses", "reports", "assistant")
        const val OWNER_EMAIL = "owner@example.com"
        const val OWNER_PASSWORD = "Owner#1234"
    }

    private val store = StubStore(enabledModules)
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val issuedAt = HashMap<String, Long>() // access token -> when it was issued
    private val refreshes = HashMap<String, String>() // refresh token -> its access token
    private val replays = HashMap<String, Pair<Int, String>>()
    private var requests = 0
    private var server: HttpServer? = null
    var port = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Binds 127.0.0.1:[port]; 0 takes a free port the first time and the same port after a stop(). */
    @Synchronized
    fun start(port: Int = 0): BarberStubServer {
        if (server != null) return this
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", if (port == 0) this.port else port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "barber-stub").apply { isDaemon = true } }
        s.start()
        server = s; this.port = s.address.port
        return this
    }

    @Synchronized
    fun stop() {
        server?.run { stop(0); (executor as ExecutorService).shutdownNow() }
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (status, text) = try {
            synchronized(store) { dispatch(ex, "req-" + ++requests) }
        } catch (e: Throwable) {
            fail(StubError(500, "INTERNAL_ERROR", "خطای داخلی سرور: ${e.message}"), "req-error")
        }
        val bytes = text.toByteArray()
        ex.use {
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    private fun dispatch(ex: HttpExchange, rid: String): Pair<Int, String> {
        val m = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        val p = path.drop(3)
        val body = lazy { parseBody(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
        fun ok(data: Any) = 200 to envelope(true, "data" to data, rid)
        return try {
            when (path.take(3).joinToString("/")) {
                "api/mobile/auth" -> ok(auth(m, p, body.value))
                "api/mobile/owner" -> {
                    authorize(ex)
                    // A write repeated with the same Idempotency-Key gets its first successful answer again.
                    val key = ex.requestHeaders.getFirst("Idempotency-Key")?.trim()?.takeIf { it.isNotEmpty() && m != "GET" }
                    key?.let(replays::get)?.let { return it }
                    // The second path segment is an id, apart from the fixed words call-next and complete.
                    val r = "$m " + p.mapIndexed { i, x -> if (i == 1 && x != "call-next" && x != "complete") "*" else x }.joinToString("/")
                    ok(store.route(r, p.getOrElse(1) { "" }, query(ex.requestURI.rawQuery), body)).also { if (key != null) replays[key] = it }
                }
                else -> throw notFound("مسیر پیدا نشد.")
            }
        } catch (e: StubError) {
            fail(e, rid)
        }
    }

    private fun envelope(ok: Boolean, body: Pair<String, Any?>, rid: String): String =
        gson.toJson(mapOf("ok" to ok, body, "meta" to mapOf("requestId" to rid)))

    private fun fail(e: StubError, rid: String) = e.status to envelope(false, "error" to mapOf("code" to e.code, "message" to e.message,
        "details" to e.details.map { (p, m) -> mapOf("path" to p, "message" to m) }), rid)

    private fun parseBody(raw: String) = Body(if (raw.isBlank()) JsonObject() else
        runCatching { JsonParser.parseString(raw).asJsonObject }.getOrElse { throw bad("بدنه درخواست باید یک شیء JSON معتبر باشد.") })

    private fun query(raw: String?): Query = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, Charsets.UTF_8) }
        k to v
    }

    private fun token() = "${UUID.randomUUID()}"

    private fun issue(): Any {
        val access = token(); val refresh = token()
        issuedAt[access] = System.currentTimeMillis(); refreshes[refresh] = access
        return store.session(access, refresh, accessTokenSeconds)
    }

    private fun authorize(ex: HttpExchange) {
        val h = ex.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
        val at = issuedAt[if (h.startsWith("Bearer ", true)) h.substring(7).trim() else ""] ?: throw StubError(401, "UNAUTHORIZED", "برای این کار باید وارد حساب شوید.")
        if (System.currentTimeMillis() - at >= accessTokenSeconds * 1000) throw StubError(401, "SESSION_EXPIRED", "نشست منقضی شده است.")
    }

    private fun auth(m: String, p: List<String>, b: Body): Any = when (if (m == "POST" && p.size == 1) p[0] else "") {
        "login" -> {
            Checks(b).apply { need("email", "ایمیل را وارد کنید."); need("password", "رمز عبور را وارد کنید.") }.done("ایمیل و رمز عبور را وارد کنید.")
            if (b.text("email").equals(OWNER_EMAIL, true) && b.text("password") == OWNER_PASSWORD) issue()
            else throw StubError(401, "UNAUTHORIZED", "ایمیل یا رمز عبور اشتباه است.")
        }
        // A refresh token works once; logout also ends the access token issued with it.
        "refresh" -> b.text("refreshToken")?.let(refreshes::remove)?.let { issue() } ?: throw StubError(401, "UNAUTHORIZED", "نشست معتبر نیست؛ دوباره وارد شوید.")
        "logout" -> LogoutResponse(true).also { b.text("refreshToken")?.let(refreshes::remove)?.let(issuedAt::remove) }
        else -> throw notFound("مسیر پیدا نشد.")
    }
}

/** Runs the stand-in alone: -Dstub.port (8080), -Dstub.tokenSeconds (900), -Dstub.modules (comma list). */
fun main() {
    fun p(key: String): String? = System.getProperty("stub.$key")
    val modules = p("modules")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: BarberStubServer.ALL_MODULES
    val server = BarberStubServer(p("tokenSeconds")?.toLongOrNull() ?: 900, modules).start(p("port")?.toIntOrNull() ?: 8080)
    println("Barber stub server listening on ${server.baseUrl} (login ${BarberStubServer.OWNER_EMAIL} / ${BarberStubServer.OWNER_PASSWORD})")
    CountDownLatch(1).await()
}
