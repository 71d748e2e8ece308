package ir.lannetor.barberowner.data

import retrofit2.Response

class BarberRepository(
    private val api: BarberApiService,
) {
    suspend fun completeQuickReceipt(body: Map<String, Any?>, afterSuccess: suspend (QuickReceipt) -> Unit): Result<QuickReceipt> {
        // The whole request body feeds the fingerprint, under a fixed label for this operation.
        val fingerprint = writeFingerprint("quick-receipts:complete", payload = body)
        return write(fingerprint, afterSuccess) { key -> api.completeQuickReceipt(body, key) }
    }
    suspend fun expenses(startDate: String? = null, endDate: String? = null, page: Int = 1, pageSize: Int = 20): Result<ExpenseListResponse> =
        request { api.expenses(startDate, endDate, page, pageSize) }

    suspend fun report(range: String = "today", startDate: String? = null, endDate: String? = null, page: Int = 1, pageSize: Int = 20): Result<ReportResponse> =
        request { api.report(range, startDate, endDate, page, pageSize) }

    suspend fun assistant(
        conversationId: String,
        message: String,
        afterSuccess: suspend (AssistantResponse) -> Unit = {},
    ): Result<AssistantResponse> {
        // Built from the conversation id and the message text, so sending the same message twice
        // in one conversation yields the same fingerprint.
        val fingerprint = "assistant:$conversationId:$message"
        return write(fingerprint, afterSuccess) { key ->
            api.assistant(AssistantRequest(conversationId, message, "owner"), key)
        }
    }

}
