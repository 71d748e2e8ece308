package ir.lannetor.barberowner.data

// Repository calls for customers, checkout and payment. Reads go through request,
// writes go through write with a fingerprint of the operation, resource and body.
class BarberRepository(
    private val api: BarberApiService,
) {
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
        // The API call takes its last argument from write, and afterSuccess is handed to write
        // rather than run here.
        return write(fingerprint, afterSuccess) { api.updateCustomer(id, body, it) }
    }

    /**
     * Checkout is a read, so unlike recordPayment it carries no fingerprint.
     */
    suspend fun checkout(appointmentId: String): Result<CheckoutResponse> =
        request { api.checkout(appointmentId) }

    suspend fun recordPayment(
        appointmentId: String,
        body: Map<String, Any>,
        afterSuccess: suspend (CheckoutResponse) -> Unit = {},
    ): Result<CheckoutResponse> {
        // The "checkout:payment" label differs from "customers:update", so a payment and a
        // customer update on the same id get separate fingerprints.
        val fingerprint = writeFingerprint("checkout:payment", appointmentId, body)
        return write(fingerprint, afterSuccess) { api.recordPayment(appointmentId, body, it) }
    }
}
