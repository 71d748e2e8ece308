package ir.lannetor.barberowner.data

// Queue operations of BarberRepository: assigning a queue entry, calling the next customer,
// updating a queue status and marking an appointment as arrived. Each one writes through a
// shared fingerprint and write step.
// Members used here but declared elsewhere in the class:
//   private fun writeFingerprint(operation: String, resourceId: String, body: Map<String, Any> (optional)): String
//   private suspend fun <T> write(fingerprint: String, afterSuccess: suspend (T) -> Unit, call: suspend (String) -> Response<ApiEnvelope<T>>): Result<T>
class BarberRepository(
    private val api: BarberApiService
) {

    suspend fun assignQueue(
        id: String,
        barberUserId: String,
        afterSuccess: suspend (QueueEntry) -> Unit = {}
    ): Result<QueueEntry> {
        // One map feeds both the fingerprint and the request, so they always match and a different
        // barberUserId gives a different fingerprint.
        val body = mapOf("barberUserId" to barberUserId)
        return write(writeFingerprint("queue:assign", id, body), afterSuccess) {
            // it is the String that write passes to the call; it is forwarded unchanged.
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
        // As in assignQueue, each status for the same entry yields its own fingerprint.
        val body = mapOf("status" to status)
        return write(writeFingerprint("queue:status", id, body), afterSuccess) {
            api.updateQueue(id, body, it)
        }
    }

    /**
     * No body goes into this fingerprint, so it depends only on the operation name and appointment
     * id.
     */
    suspend fun markAppointmentArrived(
        appointmentId: String,
        afterSuccess: suspend (Appointment) -> Unit = {}
    ): Result<Appointment> =
        write(writeFingerprint("queue:arrive", appointmentId), afterSuccess) {
            api.markAppointmentArrived(appointmentId, it)
        }
}
