package ir.lannetor.barberowner.data

class BarberRepository(
    private val api: BarberApiService,
) {
    /**
     * With no arguments, this asks for page 1 with 20 items per page.
     */
    suspend fun walkInSales(page: Int = 1, pageSize: Int = 20): Result<WalkInSaleSnapshot> = request { api.walkInSales(page, pageSize) }

    suspend fun createWalkInSale(body: Map<String, Any?>, afterSuccess: suspend (WalkInSale) -> Unit = {}): Result<WalkInSale> {
        // The key comes from this endpoint's own label plus the request body, and is passed to
        // write along with the success callback.
        val key = writeFingerprint("walk-in-sales:create", body = body)
        return write(key, afterSuccess) { api.createWalkInSale(body, it) }
    }

    suspend fun quickReceipts(page: Int = 1, pageSize: Int = 20): Result<QuickReceiptSnapshot> = request { api.quickReceipts(page, pageSize) }

    suspend fun createQuickReceipt(body: Map<String, Any?>, afterSuccess: suspend (QuickReceipt) -> Unit = {}): Result<QuickReceipt> {
        val key = writeFingerprint("quick-receipts:create", body = body)
        return write(key, afterSuccess) { api.createQuickReceipt(body, it) }
    }

}
