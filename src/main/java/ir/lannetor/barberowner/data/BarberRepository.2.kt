package ir.lannetor.barberowner.data

import android.content.Context

// This file holds one section of the BarberRepository class: the suspending calls that fetch
// appointments, booking options and queues, and create appointments and queue entries.
// Members used here that are declared in other sections of the class:
//   fun writeFingerprint(s: String, s1: String? = null, map: Map<String, Any?>? = null): String
//   private suspend fun <T> request(call: suspend () -> Response<ApiEnvelope<T>>): Result<T>
//   private suspend fun <T> write(s: String, afterSuccess: suspend (T) -> Unit, call: suspend (String) -> Response<ApiEnvelope<T>>): Result<T>
class BarberRepository(context: Context) {
    /**
     * Only the application context is kept, so a short-lived context passed in is never retained
     * here or by pendingStore.
     */
    private val app = context.applicationContext
    private val api: BarberApiService = BarberApiClient()
    private val pendingStore = PendingRequestStore(app)

    suspend fun appointment(id: String): Result<AppointmentDetails> = request { api.appointment(id) }

    suspend fun bookingOptions(query: String? = null): Result<BookingOptions> = request { api.bookingOptions(query) }

    suspend fun createAppointment(body: Map<String, Any>, afterSuccess: suspend (Appointment) -> Unit = {}): Result<Appointment> {
        // The fingerprint is built from the operation name and the request body. write uses it and
        // hands the API call the key string it sends with the request.
        val fingerprint = writeFingerprint("appointments:create", map = body)
        return write(fingerprint, afterSuccess) { key -> api.createAppointment(body, key) }
    }

    /**
     * By default this fetches the first page with 20 entries.
     */
    suspend fun queue(page: Int = 1, pageSize: Int = 20): Result<QueueResponse> = request { api.queue(page, pageSize) }

    suspend fun createQueue(body: Map<String, Any>, afterSuccess: suspend (QueueEntry) -> Unit = {}): Result<QueueEntry> {
        // Same path as createAppointment, but with "queue:create" as the operation name, so queue
        // writes get their own fingerprint.
        val fingerprint = writeFingerprint("queue:create", map = body)
        return write(fingerprint, afterSuccess) { key -> api.createQueue(body, key) }
    }
}
