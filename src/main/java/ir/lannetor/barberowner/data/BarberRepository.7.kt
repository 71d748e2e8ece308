package ir.lannetor.barberowner.data

import java.util.UUID
import java.util.concurrent.CancellationException

import retrofit2.Response

class BarberRepository(
    private val api: BarberApiService,
) {
    private val writeKeyLock = Any()
    private val pendingWriteKeys = LinkedHashMap<String, String>()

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
        // The reason is part of the fingerprint, so voiding with a different reason gets a new
        // key.
        val body = mapOf("action" to "void", "expenseId" to expenseId, "reason" to reason, "confirmed" to true)
        return write(writeFingerprint("expenses:void", expenseId, body), afterSuccess) { key ->
            api.voidExpense(body, key)
        }
    }

    // The same fingerprint reuses its pending idempotency key, so a retried write is not applied twice.
    // The key is released only after both the request and afterSuccess have succeeded.
    private suspend fun <T> write(
        fingerprint: String,
        afterSuccess: suspend (T) -> Unit = {},
        call: suspend (String) -> Response<ApiEnvelope<T>>,
    ): Result<T> {
        // Writes can run on several threads at once, and LinkedHashMap is not thread-safe.
        val key = synchronized(writeKeyLock) {
            pendingWriteKeys.getOrPut(fingerprint) { UUID.randomUUID().toString() }
        }
        val result = request { call(key) }
        // A failed request leaves the key pending, so retrying the same write sends the same
        // idempotency key.
        if (result.isFailure) return result
        try {
            afterSuccess(result.getOrThrow())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            return Result.failure(error)
        }
        releasePendingWriteKey(fingerprint, key)
        return result
    }

    private fun releasePendingWriteKey(fingerprint: String, key: String) {
        synchronized(writeKeyLock) {
            // Concurrent calls with one fingerprint share a key, and a later call may have stored
            // a fresh one; only this call's own key is removed.
            if (pendingWriteKeys[fingerprint] == key) {
                pendingWriteKeys.remove(fingerprint)
            }
        }
    }
}
