/*
 * Wraps the barber API service so screens get a Result instead of raw responses. Each read goes
 * through request, which unwraps the envelope with requireData and, on a SESSION_EXPIRED or
 * UNAUTHORIZED error, refreshes the token once under refreshMutex and calls again. Each write also
 * gets an idempotency key from pendingWriteKeys, keyed by a fingerprint string, and keeps that key
 * until both the call and afterSuccess succeed. Login fills sessionStore and tokenHolder, while
 * logout and a failed refresh clear them; logout also empties the pending keys.
 */
package ir.lannetor.barberowner.data

import ir.lannetor.barberowner.metrics.ProductMetrics
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.Response

// Reads go through request, writes go through write with a fingerprint of the operation, resource
// and body.
class BarberRepository internal constructor(
    private val api: BarberApiService,
    private val sessionStore: SecureSessionStore,
    private val tokenHolder: AccessTokenHolder
) {
    /**
     * This is the store's session flow; logout and refreshAccessToken read its first value to get
     * the current refresh token.
     */
    val session = sessionStore.session
    /**
     * Makes refreshes run one at a time when several requests fail together; each waiting caller
     * still makes its own refresh call once it holds the lock.
     */
    private val refreshMutex = Mutex()
    /**
     * Guards pendingWriteKeys, a plain map that coroutines on different threads may read and
     * change.
     */
    private val writeKeyLock = Any()
    /**
     * Maps a write fingerprint to its UUID idempotency key; an entry stays after a failed write so
     * that a retry reuses it.
     */
    private val pendingWriteKeys = LinkedHashMap<String, String>()

    suspend fun login(email: String, password: String): Result<MobileSession> {
        // Timing starts before the network call, so the complete or fail metric covers the
        // request, the save and the token update.
        val metricStartedAt = ProductMetrics.start("login")
        return runCatching {
            val response = requireData(api.login(LoginRequest(email, password)))
            // The session is saved before the in-memory token is set; if save throws, tokenHolder
            // keeps its old value and the login is reported as failed.
            sessionStore.save(response)
            tokenHolder.value = response.accessToken
            response
        }.onSuccess {
            ProductMetrics.complete("login", metricStartedAt)
        }.onFailure { error ->
            ProductMetrics.fail("login", metricStartedAt, error)
        }
    }

    suspend fun logout() {
        // With no stored session the refresh token is null, and it is still sent in the logout
        // request.
        val refreshToken = sessionStore.session.first()?.refreshToken
        // A failed server-side logout is ignored; the local session is cleared regardless.
        runCatching { requireData(api.logout(LogoutRequest(refreshToken))) }
        // The in-memory token is dropped first, so requests made from here on carry no token even
        // before the store has finished clearing.
        tokenHolder.value = null
        sessionStore.clear()
        // Keys from the old session are forgotten, so a write after the next login gets fresh
        // keys.
        clearPendingWriteKeys()
    }

    fun setAccessToken(value: String?) {
        // Changes only the in-memory token; the stored session is left untouched.
        tokenHolder.value = value
    }

    suspend fun dashboard(page: Int = 1, pageSize: Int = 20) = request { api.dashboard(page, pageSize) }

    suspend fun bootstrap() = request { api.bootstrap() }

    suspend fun appointments(date: String? = null, range: String = "day", page: Int = 1, pageSize: Int = 20) =
        request { api.appointments(date, range, page, pageSize) }

    suspend fun appointment(id: String): Result<AppointmentDetails> = request { api.appointment(id) }

    suspend fun bookingOptions(query: String? = null): Result<BookingOptions> = request { api.bookingOptions(query) }

    suspend fun createAppointment(body: Map<String, Any>, afterSuccess: suspend (Appointment) -> Unit = {}): Result<Appointment> {
        // The fingerprint has no resource id, so two creates with the same body share one key
        // until one of them fully succeeds.
        val fingerprint = writeFingerprint("appointments:create", body = body)
        return write(fingerprint, afterSuccess) { key -> api.createAppointment(body, key) }
    }

    suspend fun updateAppointmentStatus(
        id: String,
        status: String,
        afterSuccess: suspend (Appointment) -> Unit,
    ): Result<Appointment> = write(
        writeFingerprint("appointments:status", id, mapOf("status" to status)),
        afterSuccess,
    ) { key ->
        api.updateAppointmentStatus(id, mapOf("status" to status), key)
    }

    suspend fun queue(page: Int = 1, pageSize: Int = 20): Result<QueueResponse> = request { api.queue(page, pageSize) }

    suspend fun createQueue(body: Map<String, Any>, afterSuccess: suspend (QueueEntry) -> Unit = {}): Result<QueueEntry> {
        val fingerprint = writeFingerprint("queue:create", body = body)
        return write(fingerprint, afterSuccess) { key -> api.createQueue(body, key) }
    }

    suspend fun assignQueue(
        id: String,
        barberUserId: String,
        afterSuccess: suspend (QueueEntry) -> Unit = {}
    ): Result<QueueEntry> {
        // The same map is used for both the fingerprint and the request body, so the key always
        // matches what is sent.
        val body = mapOf("barberUserId" to barberUserId)
        return write(writeFingerprint("queue:assign", id, body), afterSuccess) {
            api.assignQueue(id, body, it)
        }
    }

    // Uses a fixed fingerprint, since the call carries no resource id or body.
    suspend fun callNextCustomer(afterSuccess: suspend (QueueEntry) -> Unit = {}): Result<QueueEntry> =
        write("queue:call-next", afterSuccess) { api.callNextCustomer(it) }

    suspend fun updateQueueStatus(
        id: String,
        status: String,
        afterSuccess: suspend (QueueEntry) -> Unit = {}
    ): Result<QueueEntry> {
        val body = mapOf("status" to status)
        return write(writeFingerprint("queue:status", id, body), afterSuccess) {
            api.updateQueue(id, body, it)
        }
    }

    suspend fun markAppointmentArrived(
        appointmentId: String,
        afterSuccess: suspend (Appointment) -> Unit = {}
    ): Result<Appointment> =
        write(writeFingerprint("queue:arrive", appointmentId), afterSuccess) {
            api.markAppointmentArrived(appointmentId, it)
        }

    suspend fun customers(
        query: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): Result<MobilePage<Customer>> =
        request {
            api.customers(
                query,
                page,
                pageSize,
            )
        }

    suspend fun customer(id: String): Result<CustomerCrmResponse> = request { api.customer(id) }

    suspend fun updateCustomer(
        id: String,
        body: Map<String, Any>,
        afterSuccess: suspend (CustomerCrmResponse) -> Unit = {},
    ): Result<CustomerCrmResponse> {
        val fingerprint = writeFingerprint("customers:update", id, body)
        return write(fingerprint, afterSuccess) { api.updateCustomer(id, body, it) }
    }

    suspend fun checkout(appointmentId: String): Result<CheckoutResponse> =
        request { api.checkout(appointmentId) }

    suspend fun recordPayment(
        appointmentId: String,
        body: Map<String, Any>,
        afterSuccess: suspend (CheckoutResponse) -> Unit = {},
    ): Result<CheckoutResponse> {
        val fingerprint = writeFingerprint("checkout:payment", appointmentId, body)
        return write(fingerprint, afterSuccess) { api.recordPayment(appointmentId, body, it) }
    }

    suspend fun walkInSales(page: Int = 1, pageSize: Int = 20): Result<WalkInSaleSnapshot> = request { api.walkInSales(page, pageSize) }

    suspend fun createWalkInSale(body: Map<String, Any?>, afterSuccess: suspend (WalkInSale) -> Unit = {}): Result<WalkInSale> {
        // The fingerprint comes from this endpoint's own label plus the request body, and is passed
        // to write along with the success callback.
        val fingerprint = writeFingerprint("walk-in-sales:create", body = body)
        return write(fingerprint, afterSuccess) { api.createWalkInSale(body, it) }
    }

    suspend fun quickReceipts(page: Int = 1, pageSize: Int = 20): Result<QuickReceiptSnapshot> = request { api.quickReceipts(page, pageSize) }

    suspend fun createQuickReceipt(body: Map<String, Any?>, afterSuccess: suspend (QuickReceipt) -> Unit = {}): Result<QuickReceipt> {
        val fingerprint = writeFingerprint("quick-receipts:create", body = body)
        return write(fingerprint, afterSuccess) { api.createQuickReceipt(body, it) }
    }

    suspend fun completeQuickReceipt(body: Map<String, Any?>, afterSuccess: suspend (QuickReceipt) -> Unit): Result<QuickReceipt> {
        val fingerprint = writeFingerprint("quick-receipts:complete", body = body)
        return write(fingerprint, afterSuccess) { key -> api.completeQuickReceipt(body, key) }
    }

    suspend fun expenses(startDate: String? = null, endDate: String? = null, page: Int = 1, pageSize: Int = 20): Result<ExpenseListResponse> =
        request { api.expenses(startDate, endDate, page, pageSize) }

    suspend fun createExpense(
        body: Map<String, Any?>,
        afterSuccess: suspend (Expense) -> Unit = {},
    ): Result<Expense> = write(
        writeFingerprint("expenses:create", body = body),
        afterSuccess,
    ) { key ->
        api.createExpense(body, key)
    }

    suspend fun voidExpense(
        expenseId: String,
        reason: String? = null,
        afterSuccess: suspend (Expense) -> Unit = {},
    ): Result<Expense> {
        // A null reason still goes into the fingerprint, which becomes "expenses:void", NUL, "e1",
        // then NUL-separated action=void, confirmed=true, expenseId=e1, reason=null.
        val body = mapOf("action" to "void", "expenseId" to expenseId, "reason" to reason, "confirmed" to true)
        return write(writeFingerprint("expenses:void", expenseId, body), afterSuccess) { key ->
            api.voidExpense(body, key)
        }
    }

    suspend fun report(range: String = "today", startDate: String? = null, endDate: String? = null, page: Int = 1, pageSize: Int = 20): Result<ReportResponse> =
        request { api.report(range, startDate, endDate, page, pageSize) }

    suspend fun assistant(
        conversationId: String,
        message: String,
        afterSuccess: suspend (AssistantResponse) -> Unit = {},
    ): Result<AssistantResponse> {
        // The fingerprint is built directly instead of through writeFingerprint, so sending the
        // same message again in the same conversation reuses its key until one send succeeds.
        val fingerprint = "assistant:$conversationId:$message"
        return write(fingerprint, afterSuccess) { key ->
            api.assistant(AssistantRequest(conversationId, message, "owner"), key)
        }
    }

    private fun clearPendingWriteKeys() {
        // Called on logout and clears the map under the same lock that write and
        // releasePendingWriteKey use.
        synchronized(writeKeyLock) { pendingWriteKeys.clear() }
    }

    // NUL-separated key built from the operation, the resource id and the body sorted by name.
    private fun writeFingerprint(operation: String, resourceId: String? = null, body: Map<String, Any?> = emptyMap()): String =
        buildString {
            // A null resource id adds nothing after the separator, so operation-only fingerprints
            // still end with NUL.
            append(operation).append('\u0000').append(resourceId.orEmpty())
            // Sorting by key means the order of entries in the map does not change the
            // fingerprint; each value is added as its string form.
            body.toSortedMap().forEach { (key, value) -> append('\u0000').append(key).append('=').append(value) }
        }

    // The same fingerprint reuses its pending idempotency key, so a retried write is not applied twice.
    // The key is released only after both the request and afterSuccess have succeeded.
    private suspend fun <T> write(
        fingerprint: String,
        afterSuccess: suspend (T) -> Unit = {},
        call: suspend (String) -> Response<ApiEnvelope<T>>,
    ): Result<T> {
        // getOrPut runs under the lock, so two writes with the same fingerprint at the same time
        // get the same key.
        val key = synchronized(writeKeyLock) {
            pendingWriteKeys.getOrPut(fingerprint) { UUID.randomUUID().toString() }
        }
        // Any refresh retry inside request calls the lambda again with the same key.
        val result = request { call(key) }
        // On failure the key stays in the map, so the next attempt with this fingerprint sends the
        // same key.
        if (result.isFailure) return result
        try {
            afterSuccess(result.getOrThrow())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // The server call succeeded, but the key is kept, so a retry of this write sends the
            // same key again.
            return Result.failure(error)
        }
        releasePendingWriteKey(fingerprint, key)
        return result
    }

    private fun releasePendingWriteKey(fingerprint: String, key: String) {
        synchronized(writeKeyLock) {
            // The key is compared before removal; if logout cleared the map and a later write
            // stored a new key for this fingerprint, that newer entry is left alone.
            if (pendingWriteKeys[fingerprint] == key) {
                pendingWriteKeys.remove(fingerprint)
            }
        }
    }

    // On an expired or unauthorized session the token is refreshed once and the call is retried.
    private suspend fun <T> request(call: suspend () -> Response<ApiEnvelope<T>>): Result<T> = runCatching {
        try {
            // The call is invoked again after a refresh, so it must build a fresh Response each
            // time it runs.
            requireData(call())
        } catch (error: ApiException) {
            // Any other API error, and any non-API exception, goes straight into the failed
            // Result.
            if (error.code != "SESSION_EXPIRED" && error.code != "UNAUTHORIZED") throw error
            if (!refreshAccessToken()) throw error
            // An error from this second call is not retried; it becomes the failure returned to
            // the caller.
            requireData(call())
        }
    }

    // A failed refresh drops the token and clears the stored session.
    private suspend fun refreshAccessToken(): Boolean = refreshMutex.withLock {
        // Without a refresh token this returns false and leaves the session as it is; only a
        // failed refresh call clears it.
        val refreshToken = sessionStore.session.first()?.refreshToken ?: return@withLock false
        runCatching {
            val session = requireData(api.refresh(RefreshRequest(refreshToken)))
            sessionStore.save(session)
            tokenHolder.value = session.accessToken
        }.onSuccess { return@withLock true }
        // The token and stored session are dropped together, so later requests go out without a
        // token instead of with an expired one.
        tokenHolder.value = null
        sessionStore.clear()
        false
    }
}
