/*
 * Declares, for Retrofit, every endpoint the owner app calls under api/mobile: three auth calls
 * that return or end a MobileSession, owner reads that take optional filters plus page and
 * pageSize, and owner writes. Reads put their filters in the query string. Writes send a Fields
 * map, or a typed request, as the JSON body, together with an idempotency header. Every method is
 * a suspend function that returns the raw Response, which requireData turns into the envelope's
 * data or an ApiException. BarberServiceFactory.create builds the implementation and supplies the
 * base URL and bearer token.
 */
package ir.lannetor.barberowner.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Untyped JSON body for writes. Gson writes each map entry as a field, so the keys must match the
 * server's field names exactly.
 */
internal typealias Fields = Map<String, Any?>

/**
 * One constant, so every write sends the header under exactly the same name.
 */
private const val KEY = "Idempotency-Key"

/**
 * The owner's REST API. Every answer is an ApiEnvelope; each write takes the key that
 * BarberRepository.write hands it and sends it as the Idempotency-Key header.
 */
@JvmSuppressWildcards
internal interface BarberApiService {
    /**
     * The auth calls take typed request classes rather than Fields and send no idempotency key.
     */
    @POST("api/mobile/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<ApiEnvelope<MobileSession>>

    @POST("api/mobile/auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Response<ApiEnvelope<MobileSession>>

    @POST("api/mobile/auth/logout")
    suspend fun logout(@Body body: LogoutRequest): Response<ApiEnvelope<LogoutResponse>>

    /**
     * Takes no parameters, so nothing but the bearer token tells the request apart.
     */
    @GET("api/mobile/owner/bootstrap")
    suspend fun bootstrap(): Response<ApiEnvelope<OwnerBootstrapResponse>>

    @GET("api/mobile/owner/dashboard")
    suspend fun dashboard(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<DashboardResponse>>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null date sends only range
     * and the paging values. The appointments screen sends "day" or "week" as range.
     */
    @GET("api/mobile/owner/appointments")
    suspend fun appointments(@Query("date") date: String?, @Query("range") range: String, @Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<MobilePage<Appointment>>>

    @GET("api/mobile/owner/appointments/{id}")
    suspend fun appointment(@Path("id") id: String): Response<ApiEnvelope<AppointmentDetails>>

    /**
     * The booking screen's map reaches this body with customerId, serviceId, barberUserId and
     * startAt.
     */
    @POST("api/mobile/owner/appointments")
    suspend fun createAppointment(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<Appointment>>

    /**
     * The target status in the body is one of those that nextAppointmentStatuses offers for the
     * appointment's current status.
     */
    @PATCH("api/mobile/owner/appointments/{id}/status")
    suspend fun updateAppointmentStatus(@Path("id") id: String, @Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<Appointment>>

    /**
     * A null query is dropped from the URL, which is the unfiltered case.
     */
    @GET("api/mobile/owner/booking-options")
    suspend fun bookingOptions(@Query("query") query: String?): Response<ApiEnvelope<BookingOptions>>

    @GET("api/mobile/owner/queue")
    suspend fun queue(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<QueueResponse>>

    @POST("api/mobile/owner/queue")
    suspend fun createQueue(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<QueueEntry>>

    @POST("api/mobile/owner/queue/{id}/assign")
    suspend fun assignQueue(@Path("id") id: String, @Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<QueueEntry>>

    /**
     * Sends no body, only the key, so nothing in the request picks the entry.
     */
    @POST("api/mobile/owner/queue/call-next")
    suspend fun callNextCustomer(@Header(KEY) key: String): Response<ApiEnvelope<QueueEntry>>

    @PATCH("api/mobile/owner/queue/{id}")
    suspend fun updateQueue(@Path("id") id: String, @Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<QueueEntry>>

    /**
     * Arrival has its own endpoint and no body, separate from the status PATCH above.
     */
    @POST("api/mobile/owner/appointments/{id}/arrive")
    suspend fun markAppointmentArrived(@Path("id") appointmentId: String, @Header(KEY) key: String): Response<ApiEnvelope<Appointment>>

    @GET("api/mobile/owner/customers")
    suspend fun customers(@Query("query") query: String?, @Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<MobilePage<Customer>>>

    @GET("api/mobile/owner/customers/{id}")
    suspend fun customer(@Path("id") id: String): Response<ApiEnvelope<CustomerCrmResponse>>

    @PATCH("api/mobile/owner/customers/{id}")
    suspend fun updateCustomer(@Path("id") id: String, @Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<CustomerCrmResponse>>

    @GET("api/mobile/owner/checkout/{appointmentId}")
    suspend fun checkout(@Path("appointmentId") appointmentId: String): Response<ApiEnvelope<CheckoutResponse>>

    /**
     * The CheckoutScreen form sends amount, tip and method here. The answer is a whole
     * CheckoutResponse, so the totals and the receipt come back together.
     */
    @POST("api/mobile/owner/checkout/{appointmentId}/payments")
    suspend fun recordPayment(@Path("appointmentId") appointmentId: String, @Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<CheckoutResponse>>

    @GET("api/mobile/owner/walk-in-sales")
    suspend fun walkInSales(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<WalkInSaleSnapshot>>

    @POST("api/mobile/owner/walk-in-sales")
    suspend fun createWalkInSale(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<WalkInSale>>

    @GET("api/mobile/owner/quick-receipts")
    suspend fun quickReceipts(@Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<QuickReceiptSnapshot>>

    @POST("api/mobile/owner/quick-receipts")
    suspend fun createQuickReceipt(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<QuickReceipt>>

    /**
     * The path names no receipt, so whatever selects one must travel in the body.
     */
    @POST("api/mobile/owner/quick-receipts/complete")
    suspend fun completeQuickReceipt(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<QuickReceipt>>

    @GET("api/mobile/owner/expenses")
    suspend fun expenses(@Query("startDate") startDate: String?, @Query("endDate") endDate: String?, @Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<ExpenseListResponse>>

    @POST("api/mobile/owner/expenses")
    suspend fun createExpense(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<Expense>>

    /**
     * The path is the collection with no id, so the expense to void is named only in the body.
     */
    @PATCH("api/mobile/owner/expenses")
    suspend fun voidExpense(@Body body: Fields, @Header(KEY) key: String): Response<ApiEnvelope<Expense>>

    /**
     * range is always sent; startDate and endDate are dropped from the URL when null.
     */
    @GET("api/mobile/owner/reports")
    suspend fun report(@Query("range") range: String, @Query("startDate") startDate: String?, @Query("endDate") endDate: String?, @Query("page") page: Int, @Query("pageSize") pageSize: Int): Response<ApiEnvelope<ReportResponse>>

    /**
     * The body is typed, but the call is still a write and carries the idempotency key.
     */
    @POST("api/mobile/owner/assistant")
    suspend fun assistant(@Body body: AssistantRequest, @Header(KEY) key: String): Response<ApiEnvelope<AssistantResponse>>
}
