/*
 * Holds the screen state for a barber shop owner and turns most user actions into repository calls
 * run through runRequest. Each call gets a string key: runRequest drops a call whose key is still
 * running, runs accepted blocks one at a time behind a mutex, and writes the state each block
 * returns. On failure it shows a user-facing error and keeps a retry. Paged lists load page 1 and
 * then append later pages, reusing the range, query or report dates from the last successful load.
 * Write methods hand the repository a refresh lambda that reloads the affected lists and the
 * dashboard into the same state flow.
 */
package ir.lannetor.barberowner.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import ir.lannetor.barberowner.data.ApiException
import ir.lannetor.barberowner.data.BarberRepository
import ir.lannetor.barberowner.metrics.ProductMetrics
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OwnerViewModel(private val repository: BarberRepository) : ViewModel() {
    /**
     * The single source of UI state. Blocks read _state.value and return a modified copy, while
     * refresh callbacks write to it directly with updateAndGet.
     */
    private val _state = MutableStateFlow(OwnerUiState())
    val state: StateFlow<OwnerUiState> = _state.asStateFlow()

    /**
     * Built from the creation time, so each view model instance uses its own assistant
     * conversation, and every message it sends reuses that id.
     */
    private val conversationId = "android-owner-${System.currentTimeMillis()}"
    /**
     * These hold the range, query and report bounds from the last successful load. The load-more
     * and refresh methods read them so that later pages match the list on screen.
     */
    private var appointmentRange = "day"
    private var customerQuery = ""
    private var reportRange = "today"
    private var reportStartDate: String? = null
    private var reportEndDate: String? = null
    /**
     * Holds a re-run of the last failed request. It is set only in runRequest's failure branch and
     * cleared whenever a new key is accepted, so once a later request starts there is nothing to
     * retry.
     */
    private var retryRequest: (() -> Unit)? = null
    /**
     * Held around every request block, so blocks run one at a time and a block reading
     * _state.value sees the results of the blocks that finished before it.
     */
    private val requestMutex = Mutex()
    /**
     * Guards activeRequestKeys and retryRequest, which are touched both from the calling thread
     * and from launched coroutines.
     */
    private val requestKeyLock = Any()
    /**
     * Keys of requests that were accepted but have not finished. runRequest removes each key in
     * its finally, even on failure or cancellation.
     */
    private val activeRequestKeys = mutableSetOf<String>()

    /**
     * Like the other simple loaders, the block fetches one value and unwraps it with getOrThrow,
     * so a failed Result takes the error path. It returns the current state with that one field
     * replaced.
     */
    fun loadBootstrap() = runRequest("bootstrap") {
        _state.value.copy(bootstrap = repository.bootstrap().getOrThrow())
    }

    fun loadDashboard() = runRequest("dashboard") {
        _state.value.copy(dashboard = repository.dashboard().getOrThrow())
    }

    /**
     * The key includes the range, so loading "day" and then "week" are both accepted, while a
     * repeat of the same range is dropped until the first one finishes.
     */
    fun loadAppointments(range: String = appointmentRange) = runRequest("appointments:$range:1") {
        val page = repository.appointments(range = range, page = 1, pageSize = PAGE_SIZE).getOrThrow()
        // The range is stored only after the fetch, so a failed load leaves loadMoreAppointments and
        // refreshAppointmentsAndDashboard on the range of the list shown.
        appointmentRange = range
        _state.value.copy(appointments = page.items, appointmentsPagination = page.pagination)
    }

    fun loadMoreAppointments() {
        val pagination = state.value.appointmentsPagination
        // Returns early on the last page. For example, pagination page 2 with hasNext true fetches
        // page 3 under the key "appointments:day:3" when the stored range is "day".
        if (!pagination.hasNext) return
        // Range and page are captured before launching, so the request uses the values that
        // produced the visible list even if they change while it waits on the mutex.
        val range = appointmentRange
        val page = pagination.page + 1
        runRequest("appointments:$range:$page") {
            val next = repository.appointments(range = range, page = page, pageSize = PAGE_SIZE).getOrThrow()
            // New items are appended to the current list, and the pagination is replaced by the
            // returned page's, which drives the next hasNext check.
            _state.value.copy(
                appointments = _state.value.appointments + next.items,
                appointmentsPagination = next.pagination,
            )
        }
    }

    fun loadAppointmentDetails(id: String) = runRequest("appointment-details:$id") {
        _state.value.copy(appointmentDetails = repository.appointment(id).getOrThrow())
    }

    fun clearAppointmentDetails() = _state.update { it.copy(appointmentDetails = null) }

    fun loadBookingOptions() = runRequest("booking-options") {
        _state.value.copy(bookingOptions = repository.bookingOptions().getOrThrow())
    }

    fun createAppointment(body: Map<String, Any>) = runRequest(
        key = "write:appointment-create",
        success = ActionFeedback("رزرو مستقیم ثبت شد.", "نوبت در تقویم نمایش داده می‌شود."),
    ) {
        // The lambda lets the repository reload page 1 of appointments and the dashboard. The
        // block then returns _state.value, which carries anything that lambda wrote.
        repository.createAppointment(body) { refreshAppointmentsAndDashboard() }.getOrThrow()
        _state.value
    }

    fun loadQueue() = runRequest("queue:1") {
        val page = repository.queue(page = 1, pageSize = PAGE_SIZE).getOrThrow()
        // queueData keeps the whole page object, while queue holds just its items for the list.
        _state.value.copy(queue = page.items, queueData = page)
    }

    fun loadMoreQueue() {
        val pagination = state.value.queueData.pagination
        if (!pagination.hasNext) return
        val page = pagination.page + 1
        runRequest("queue:$page") {
            val next = repository.queue(page = page, pageSize = PAGE_SIZE).getOrThrow()
            val merged = _state.value.queue + next.items
            // queueData takes the new page's metadata but swaps its items for the merged list, so
            // both fields stay in step.
            _state.value.copy(queue = merged, queueData = next.copy(items = merged))
        }
    }

    fun createQueue(body: Map<String, Any>) = runRequest(
        key = "write:queue-create",
        success = ActionFeedback("مراجعه حضوری به صف اضافه شد.", "اکنون می‌توانید آرایشگر تخصیص دهید یا نفر بعدی را فراخوانی کنید."),
    ) {
        // Every queue write passes refreshQueue, which reloads page 1 of the queue and drops any
        // later pages that were appended.
        repository.createQueue(body) { refreshQueue() }.getOrThrow()
        _state.value
    }

    fun assignQueue(id: String, barberUserId: String) = runRequest(
        key = "write:queue-assign:$id",
        success = ActionFeedback("آرایشگر به مشتری صف تخصیص داده شد.", "وضعیت صف را پیگیری کنید."),
    ) {
        repository.assignQueue(id, barberUserId) { refreshQueue() }.getOrThrow()
        _state.value
    }

    fun callNextCustomer() = runRequest(
        key = "write:queue-call-next",
        success = ActionFeedback("نفر بعدی فراخوانی شد.", "وضعیت او را از همین صفحه به‌روزرسانی کنید."),
    ) {
        repository.callNextCustomer { refreshQueue() }.getOrThrow()
        _state.value
    }

    fun updateQueueStatus(id: String, status: String) = runRequest(
        key = "write:queue-status:$id",
        success = ActionFeedback("وضعیت مشتری صف تغییر کرد.", "صف و زمان انتظار را دوباره بررسی کنید."),
    ) {
        repository.updateQueueStatus(id, status) { refreshQueue() }.getOrThrow()
        _state.value
    }

    fun markAppointmentArrived(appointmentId: String) = runRequest(
        key = "write:queue-arrive:$appointmentId",
        success = ActionFeedback("حضور مشتری ثبت شد.", "نوبت برای شروع خدمت آماده است."),
    ) {
        repository.markAppointmentArrived(appointmentId) { refreshQueue() }.getOrThrow()
        _state.value
    }

    /**
     * The key uses the trimmed query, so "  x " and "x" count as the same running request. A blank
     * query is sent to the repository as null.
     */
    fun loadCustomers(query: String? = null) = runRequest("customers:${query.orEmpty().trim()}:1") {
        val trimmed = query.orEmpty().trim()
        val page = repository.customers(trimmed.takeIf { it.isNotBlank() }, page = 1, pageSize = PAGE_SIZE)
            .getOrThrow()
        // Stored only after the fetch, so a failed search leaves loadMoreCustomers on the list shown.
        customerQuery = trimmed
        _state.value.copy(customers = page.items, customersPagination = page.pagination)
    }

    fun loadMoreCustomers() {
        val pagination = state.value.customersPagination
        if (!pagination.hasNext) return
        val page = pagination.page + 1
        // The stored query is reused so that the next page continues the search that filled the
        // list.
        val query = customerQuery
        runRequest("customers:$query:$page") {
            val next = repository.customers(query.takeIf { it.isNotBlank() }, page = page, pageSize = PAGE_SIZE)
                .getOrThrow()
            _state.value.copy(
                customers = _state.value.customers + next.items,
                customersPagination = next.pagination,
            )
        }
    }

    fun loadCustomerDetails(id: String) = runRequest("customer-details:$id") {
        _state.value.copy(customerDetails = repository.customer(id).getOrThrow())
    }

    fun clearCustomerDetails() = _state.update { it.copy(customerDetails = null) }

    fun updateCustomer(id: String, body: Map<String, Any>) = runRequest(
        key = "write:customer-update:$id",
        success = ActionFeedback("پرونده مشتری به‌روزرسانی شد.", "سوابق مشتری تازه شده است."),
    ) {
        // The callback first reloads page 1 of customers with the stored query, then refreshes
        // appointments and the dashboard, and only then writes the customer list. If any of these
        // fetches fails, getOrThrow throws before that write.
        val updated = repository.updateCustomer(id, body) {
            val customers = repository.customers(
                customerQuery.takeIf { query -> query.isNotBlank() },
                page = 1,
                pageSize = PAGE_SIZE,
            ).getOrThrow()
            refreshAppointmentsAndDashboard()
            _state.updateAndGet { current ->
                current.copy(
                    customers = customers.items,
                    customersPagination = customers.pagination,
                )
            }
        }.getOrThrow()
        // The customer returned by the repository replaces the open details view.
        _state.value.copy(customerDetails = updated)
    }

    fun loadCheckout(id: String) = runRequest("checkout:$id") {
        // Clears any earlier checkout before fetching, so a slow or failed load does not leave
        // another appointment's checkout in state.
        _state.update { it.copy(checkout = null) }
        _state.value.copy(checkout = repository.checkout(id).getOrThrow())
    }

    fun clearCheckout() = _state.update { it.copy(checkout = null) }

    fun recordPayment(id: String, body: Map<String, Any>) = runRequest(
        key = "write:payment:$id",
        success = ActionFeedback("پرداخت ثبت شد.", "مانده حساب و رسید به‌روزرسانی شد."),
    ) {
        // The repository returns the updated checkout, which is placed on top of the state left by
        // the refresh callback.
        val checkout = repository.recordPayment(id, body) { refreshAppointmentsAndDashboard() }.getOrThrow()
        _state.value.copy(checkout = checkout)
    }

    fun loadWalkInSales() = runRequest("walk-in-sales:1") {
        _state.value.copy(walkInSales = repository.walkInSales(page = 1, pageSize = PAGE_SIZE).getOrThrow())
    }

    fun loadMoreWalkInSales() {
        val pagination = state.value.walkInSales.pagination
        if (!pagination.hasNext) return
        val page = pagination.page + 1
        runRequest("walk-in-sales:$page") {
            val next = repository.walkInSales(page = page, pageSize = PAGE_SIZE).getOrThrow()
            // As with the queue, walkInSales keeps the newest page's pagination together with the
            // accumulated items.
            _state.value.copy(walkInSales = next.copy(items = _state.value.walkInSales.items + next.items))
        }
    }

    fun clearWalkInReceipt() = _state.update { it.copy(walkInReceipt = null) }

    fun createWalkInSale(body: Map<String, Any?>) = runRequest(
        key = "write:walk-in-sale-create",
        success = ActionFeedback("دریافت حضوری ثبت شد.", "رسید در سابقه امروز آماده است."),
    ) {
        // The callback reloads page 1 of sales and the dashboard. The returned sale is then set as
        // walkInReceipt and stays there until clearWalkInReceipt.
        val sale = repository.createWalkInSale(body) {
            val walkInSales = repository.walkInSales(page = 1, pageSize = PAGE_SIZE).getOrThrow()
            val dashboard = repository.dashboard().getOrThrow()
            _state.updateAndGet { current ->
                current.copy(walkInSales = walkInSales, dashboard = dashboard)
            }
        }.getOrThrow()
        _state.value.copy(walkInReceipt = sale)
    }

    fun loadExpenses() = runRequest("expenses:1") {
        val page = repository.expenses(page = 1, pageSize = PAGE_SIZE).getOrThrow()
        _state.value.copy(expenses = page.items, expensesPagination = page.pagination)
    }

    fun loadMoreExpenses() {
        val pagination = state.value.expensesPagination
        if (!pagination.hasNext) return
        val page = pagination.page + 1
        runRequest("expenses:$page") {
            val next = repository.expenses(page = page, pageSize = PAGE_SIZE).getOrThrow()
            _state.value.copy(
                expenses = _state.value.expenses + next.items,
                expensesPagination = next.pagination,
            )
        }
    }

    /**
     * Defaults to the "today" range with no dates. The key embeds the range and both dates, with
     * null dates written as empty text.
     */
    fun loadReport(range: String = "today", startDate: String? = null, endDate: String? = null) =
        runRequest("report:$range:${startDate.orEmpty()}:${endDate.orEmpty()}:1") {
            val report = repository.report(range, startDate, endDate, page = 1, pageSize = PAGE_SIZE).getOrThrow()
            // Stored only after the fetch, so a failed load leaves loadMoreReport on the report shown.
            reportRange = range
            reportStartDate = startDate
            reportEndDate = endDate
            _state.value.copy(report = report)
        }

    fun loadMoreReport() {
        val currentReport = state.value.report
        val pagination = currentReport.appointments.pagination
        // Continues while either the appointments or the queue section reports more pages. The
        // next page number comes from the appointments pagination.
        if (!pagination.hasNext && !currentReport.queue.pagination.hasNext) return
        val page = pagination.page + 1
        val range = reportRange
        val startDate = reportStartDate
        val endDate = reportEndDate
        runRequest("report:$range:${startDate.orEmpty()}:${endDate.orEmpty()}:$page") {
            val next = repository.report(range, startDate, endDate, page = page, pageSize = PAGE_SIZE).getOrThrow()
            val existing = _state.value.report
            // Non-list fields come from the new response, while the appointments and queue items
            // are concatenated with those already shown.
            _state.value.copy(
                report = next.copy(
                    appointments = next.appointments.copy(
                        items = existing.appointments.items + next.appointments.items,
                    ),
                    queue = next.queue.copy(items = existing.queue.items + next.queue.items),
                ),
            )
        }
    }

    fun updateAppointmentStatus(id: String, status: String) = runRequest(
        key = "write:appointment-status:$id",
        success = ActionFeedback("وضعیت نوبت تغییر کرد.", "تقویم و داشبورد تازه‌سازی شدند."),
    ) {
        repository.updateAppointmentStatus(id, status) { refreshAppointmentsAndDashboard() }.getOrThrow()
        _state.value
    }

    /**
     * Shared refresh after appointment and payment writes. It reloads page 1 for the stored range
     * and the dashboard, then writes both in one atomic update and closes the details view. It
     * returns the new state so repository callbacks can pass it on. If either fetch throws,
     * nothing is written.
     */
    private suspend fun refreshAppointmentsAndDashboard(): OwnerUiState {
        val appointments = repository.appointments(range = appointmentRange, page = 1, pageSize = PAGE_SIZE)
            .getOrThrow()
        val dashboard = repository.dashboard().getOrThrow()
        return _state.updateAndGet {
            it.copy(
                appointments = appointments.items,
                appointmentsPagination = appointments.pagination,
                dashboard = dashboard,
                appointmentDetails = null,
            )
        }
    }

    /**
     * Same pattern for the queue, with the dashboard reloaded alongside it. Page 1 replaces the
     * whole queue, including its pagination in queueData.
     */
    private suspend fun refreshQueue(): OwnerUiState {
        val queue = repository.queue(page = 1, pageSize = PAGE_SIZE).getOrThrow()
        val dashboard = repository.dashboard().getOrThrow()
        return _state.updateAndGet {
            it.copy(
                queue = queue.items,
                queueData = queue,
                dashboard = dashboard,
            )
        }
    }

    fun createExpense(body: Map<String, Any>) = runRequest(
        key = "write:expense-create",
        success = ActionFeedback("هزینه ثبت شد.", "گزارش‌های مالی را دوباره بررسی کنید."),
    ) {
        // Creating and voiding an expense use the same callback, which reloads page 1 of expenses
        // and the dashboard.
        repository.createExpense(body) {
            val expenses = repository.expenses(page = 1, pageSize = PAGE_SIZE).getOrThrow()
            val dashboard = repository.dashboard().getOrThrow()
            _state.updateAndGet { current ->
                current.copy(
                    expenses = expenses.items,
                    expensesPagination = expenses.pagination,
                    dashboard = dashboard,
                )
            }
        }.getOrThrow()
        _state.value
    }

    fun voidExpense(expenseId: String, reason: String) = runRequest(
        key = "write:expense-void:$expenseId",
        success = ActionFeedback("هزینه باطل شد.", "سوابق هزینه و گزارش‌ها به‌روز شدند."),
    ) {
        repository.voidExpense(expenseId, reason) {
            val expenses = repository.expenses(page = 1, pageSize = PAGE_SIZE).getOrThrow()
            val dashboard = repository.dashboard().getOrThrow()
            _state.updateAndGet { current ->
                current.copy(
                    expenses = expenses.items,
                    expensesPagination = expenses.pagination,
                    dashboard = dashboard,
                )
            }
        }.getOrThrow()
        _state.value
    }

    /**
     * All messages share one key, so a message sent while the assistant is still answering is
     * dropped. On success, the user message and then the reply are appended, and
     * pendingConfirmation is replaced by the reply's value.
     */
    fun sendAssistant(message: String) = runRequest("write:assistant") {
        val reply = repository.assistant(conversationId, message).getOrThrow()
        _state.value.copy(assistantMessages = _state.value.assistantMessages + ("user" to message) + ("assistant" to reply.reply), pendingConfirmation = reply.pendingConfirmation)
    }

    /**
     * Confirmation and cancellation are sent as ordinary assistant messages with fixed words.
     */
    fun confirmAssistant() = sendAssistant("تأیید")

    fun cancelAssistant() = sendAssistant("لغو")

    /**
     * The retry is read under the lock but invoked after leaving it. Invoking it goes through
     * runRequest again, so it is dropped if its key is already running.
     */
    fun retryLastRequest() {
        (synchronized(requestKeyLock) { retryRequest })?.invoke()
    }

    // Requests sharing a key are ignored while one with that key is still running.
    private fun runRequest(
        key: String,
        success: ActionFeedback? = null,
        block: suspend () -> OwnerUiState,
    ) {
        // add returns false for a key already present, which rejects the call. An accepted call
        // also drops any pending retry.
        val accepted = synchronized(requestKeyLock) {
            activeRequestKeys.add(key).also { added ->
                if (added) retryRequest = null
            }
        }
        if (!accepted) return
        // Recreates the same call, with the same key, feedback and block, for retryLastRequest.
        val retry = { runRequest(key, success, block) }
        // Null when the key has no metrics journey, in which case start, complete and fail are all
        // skipped.
        val metricJourney = ProductMetrics.journeyForOperation(key)
        viewModelScope.launch {
            try {
                requestMutex.withLock {
                    // Loading is set, and the old error and feedback cleared, only once the mutex
                    // is held, so a queued request changes nothing until its turn.
                    _state.update { it.copy(loading = true, error = null, feedback = null) }
                    val metricStartedAt = metricJourney?.let(ProductMetrics::start)
                    try {
                        // Clears loading and attaches the success feedback, which is null for
                        // plain loads, to whatever state the block returns.
                        _state.value = block().copy(loading = false, feedback = success)
                        if (metricJourney != null && metricStartedAt != null) {
                            ProductMetrics.complete(metricJourney, metricStartedAt)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        if (metricJourney != null && metricStartedAt != null) {
                            ProductMetrics.fail(metricJourney, metricStartedAt, error)
                        }
                        // The failed call becomes the retry target, replacing any earlier one.
                        synchronized(requestKeyLock) {
                            retryRequest = retry
                        }
                        _state.update { it.copy(loading = false, error = userFacingError(error), feedback = null) }
                    }
                }
            } finally {
                // Runs after success, failure or cancellation, so the same key can be sent again.
                synchronized(requestKeyLock) {
                    activeRequestKeys.remove(key)
                }
            }
        }
    }

    /**
     * Branches are checked in order: session and authorization codes, then rate limiting, then the
     * server's own message, then network failures, then any other message or a generic text. So an
     * ApiException with code "RATE_LIMITED" gets the fixed rate-limit text even if it carries a
     * message.
     */
    private fun userFacingError(error: Throwable): String = when {
        error is ApiException && error.code in setOf("SESSION_EXPIRED", "UNAUTHORIZED") ->
            "نشست شما منقضی شده است؛ دوباره وارد شوید."
        error is ApiException && error.code == "RATE_LIMITED" ->
            "تعداد درخواست‌ها زیاد شده است؛ کمی بعد دوباره تلاش کنید."
        error is ApiException && !error.message.isNullOrBlank() -> error.message
        // Also matches an IOException wrapped one level deep as the cause.
        error is IOException || error.cause is IOException ->
            "ارتباط با سرور برقرار نشد؛ اطلاعات فرم حفظ شده و می‌توانید پس از بررسی اینترنت دوباره تلاش کنید."
        else -> error.message?.takeIf { it.isNotBlank() } ?: "خطایی رخ داد. دوباره تلاش کنید."
    }

    companion object {
        /**
         * Page size for every paged repository call in this class.
         */
        private const val PAGE_SIZE = 20

        /**
         * Ignores modelClass and always builds an OwnerViewModel with the given repository, hence
         * the unchecked cast.
         */
        fun factory(repository: BarberRepository): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = OwnerViewModel(repository) as T
        }
    }
}
