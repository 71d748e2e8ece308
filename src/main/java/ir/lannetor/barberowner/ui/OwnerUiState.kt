/*
 * Holds the owner app's screen state as one immutable value built from data-layer response types.
 * Every field has a default, so OwnerUiState() with no arguments is an empty, not-loading state. A
 * new state is made with the data class copy function, which keeps every field not named.
 * Appointments, customers and expenses each sit beside their own MobilePagination value, and the
 * nullable fields stay null until set.
 */
package ir.lannetor.barberowner.ui

import ir.lannetor.barberowner.data.Appointment
import ir.lannetor.barberowner.data.AppointmentDetails
import ir.lannetor.barberowner.data.BookingOptions
import ir.lannetor.barberowner.data.CheckoutResponse
import ir.lannetor.barberowner.data.Customer
import ir.lannetor.barberowner.data.CustomerCrmResponse
import ir.lannetor.barberowner.data.DashboardResponse
import ir.lannetor.barberowner.data.Expense
import ir.lannetor.barberowner.data.MobilePagination
import ir.lannetor.barberowner.data.OwnerBootstrapResponse
import ir.lannetor.barberowner.data.PendingConfirmation
import ir.lannetor.barberowner.data.QueueEntry
import ir.lannetor.barberowner.data.QueueResponse
import ir.lannetor.barberowner.data.ReportResponse
import ir.lannetor.barberowner.data.WalkInSale
import ir.lannetor.barberowner.data.WalkInSaleSnapshot

/**
 * Loading, error and feedback sit beside the data, so one value carries results and status
 * together. Queue and queueData are separate fields, as are walkInSales and walkInReceipt, so
 * changing one leaves the other unchanged.
 */
data class OwnerUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val feedback: ActionFeedback? = null,
    val bootstrap: OwnerBootstrapResponse? = null,
    val dashboard: DashboardResponse = DashboardResponse(),
    val appointments: List<Appointment> = emptyList(),
    val appointmentsPagination: MobilePagination = MobilePagination(),
    val appointmentDetails: AppointmentDetails? = null,
    val bookingOptions: BookingOptions? = null,
    val queue: List<QueueEntry> = emptyList(),
    val queueData: QueueResponse = QueueResponse(),
    val customers: List<Customer> = emptyList(),
    val customersPagination: MobilePagination = MobilePagination(),
    val customerDetails: CustomerCrmResponse? = null,
    val checkout: CheckoutResponse? = null,
    val walkInSales: WalkInSaleSnapshot = WalkInSaleSnapshot(),
    val walkInReceipt: WalkInSale? = null,
    val expenses: List<Expense> = emptyList(),
    val expensesPagination: MobilePagination = MobilePagination(),
    val report: ReportResponse = ReportResponse(),
    val assistantMessages: List<Pair<String, String>> = emptyList(),
    val pendingConfirmation: PendingConfirmation? = null
)
