/*
 * Lets the owner book an appointment by choosing a customer, a service and a barber from the
 * loaded booking options, then typing a date and a time. The request body is rebuilt on every
 * recomposition and is null until every part is present. That null keeps the submit button
 * disabled, and submitting hands the map to the view model.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ir.lannetor.barberowner.data.BookingOptions

@Composable
internal fun BookingScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    // Loads each time the screen enters composition. Until options arrive, the empty
    // BookingOptions gives empty chip lists.
    LaunchedEffect(Unit) { viewModel.loadBookingOptions() }
    val options = state.bookingOptions ?: BookingOptions()
    var customerId by rememberSaveable { mutableStateOf<String?>(null) }
    var serviceId by rememberSaveable { mutableStateOf<String?>(null) }
    var barberUserId by rememberSaveable { mutableStateOf<String?>(null) }
    // today comes from the bootstrap, then the dashboard, then blank. date is keyed on it, so when
    // today changes, for example once the bootstrap arrives, the date field resets to the new day.
    val today = state.bootstrap?.today?.date?.date ?: state.dashboard.date?.date.orEmpty()
    var date by rememberSaveable(today) { mutableStateOf(today) }
    var time by rememberSaveable { mutableStateOf("") }
    ScreenPage("رزرو مستقیم", options.shop.name.ifBlank { null }) {
        ChoiceChips("مشتری", options.customers.map { it.id to it.name }, customerId) { customerId = it }
        ChoiceChips("خدمت", options.services.map { it.id to "${it.name} · ${formatMoney(it.price)}" }, serviceId) { serviceId = it }
        // Barbers are chosen by userId, not id, because the body sends barberUserId.
        ChoiceChips("آرایشگر", options.barbers.map { it.userId to it.name }, barberUserId) { barberUserId = it }
        OutlinedTextField(
            value = date, onValueChange = { date = it }, label = { Text("تاریخ (yyyy-MM-dd)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("booking_date"),
        )
        OutlinedTextField(
            value = time, onValueChange = { time = it }, label = { Text("ساعت (HH:mm)") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("booking_time"),
        )
        val customer = customerId
        val service = serviceId
        val barber = barberUserId
        val body = if (customer != null && service != null && barber != null && date.isNotBlank() && time.isNotBlank()) {
            // startAt joins the trimmed texts with a T, so a date in yyyy-MM-dd and the time 09:30
            // give yyyy-MM-ddT09:30. Nothing here checks either format.
            mapOf("customerId" to customer, "serviceId" to service, "barberUserId" to barber, "startAt" to "${date.trim()}T${time.trim()}")
        } else {
            null
        }
        Button(
            onClick = { body?.let(viewModel::createAppointment) },
            enabled = body != null,
            modifier = ButtonWidth,
        ) { Text("ثبت نوبت") }
    }
}
