/*
 * Shows the appointments for a day or week range, or one appointment with its customer's history
 * and buttons for its allowed status changes. Both views share one page, and
 * state.appointmentDetails decides which is shown. Loading details switches to the detail view,
 * and clearAppointmentDetails switches back. Every tap calls the view model, and the results come
 * back through OwnerUiState on the next recomposition.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ir.lannetor.barberowner.data.Appointment
import ir.lannetor.barberowner.ui.theme.BarberDimensions
import ir.lannetor.barberowner.ui.theme.BarberSpacing

/**
 * Where an appointment can go from its status: PENDING → CONFIRMED → ARRIVED → IN_PROGRESS →
 * COMPLETED. Until the service starts it can be cancelled, and a confirmed one can be marked
 * no-show. COMPLETED, CANCELLED and NO_SHOW are final.
 */
private fun nextAppointmentStatuses(status: String): List<String> = when (status) {
    "PENDING" -> listOf("CONFIRMED", "CANCELLED")
    "CONFIRMED" -> listOf("ARRIVED", "NO_SHOW", "CANCELLED")
    "ARRIVED" -> listOf("IN_PROGRESS", "CANCELLED")
    "IN_PROGRESS" -> listOf("COMPLETED")
    else -> emptyList()
}

/**
 * rememberSaveable keeps range across rotation. The Unit-keyed effect loads once each time the
 * screen enters composition, using the remembered range. A chip change reloads directly instead of
 * waiting for the effect.
 */
@Composable
internal fun AppointmentsScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    var range by rememberSaveable { mutableStateOf("day") }
    LaunchedEffect(Unit) { viewModel.loadAppointments(range) }
    val details = state.appointmentDetails
    ScreenPage("نوبت‌ها") {
        if (details != null) {
            val appointment = details.appointment
            InfoCard {
                AppointmentLines(appointment)
                Text("سوابق مشتری", fontWeight = FontWeight.Bold)
                if (details.history.isEmpty()) Text("سابقه‌ای ثبت نشده است.")
                details.history.forEach {
                    // startAt and barber may be missing on a history entry, and orEmpty makes
                    // those parts print blank rather than "null".
                    Text("${it.startAt?.dateFa.orEmpty()} ${it.service.name} · ${it.barber?.name.orEmpty()} · ${statusLabel(it.status)}")
                }
                val next = nextAppointmentStatuses(appointment.status)
                if (next.isNotEmpty()) Text("تغییر وضعیت به:")
                // For a final status next is empty, so this row renders nothing and only the close
                // button remains. A CONFIRMED appointment, for example, gets three buttons:
                // ARRIVED, NO_SHOW and CANCELLED.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
                    next.forEach { status ->
                        OutlinedButton(
                            onClick = { viewModel.updateAppointmentStatus(appointment.id, status) },
                            modifier = Modifier.heightIn(min = BarberDimensions.TouchTarget),
                        ) { Text(statusLabel(status)) }
                    }
                }
                TextButton(onClick = viewModel::clearAppointmentDetails) { Text("بستن") }
            }
        } else {
            ChoiceChips("بازه", listOf("day" to "امروز", "week" to "این هفته"), range) {
                range = it
                viewModel.loadAppointments(it)
            }
            if (state.appointments.isEmpty()) Text("نوبتی در این بازه نیست.")
            state.appointments.forEach { appointment ->
                Card(onClick = { viewModel.loadAppointmentDetails(appointment.id) }, modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(BarberSpacing.Md)) { AppointmentLines(appointment) }
                }
            }
            // The button appears only while the last page loaded reported hasNext.
            if (state.appointmentsPagination.hasNext) LoadMoreButton(viewModel::loadMoreAppointments)
        }
    }
}

@Composable
private fun AppointmentLines(appointment: Appointment) {
    Text(appointment.customerName, fontWeight = FontWeight.Bold)
    Text("${appointment.serviceName} · ${appointment.barberName ?: "بدون آرایشگر"}")
    val start = appointment.startAt
    // The time is converted to Persian digits here, while dateFa is printed as it arrives.
    Text("${start?.dateFa.orEmpty()} ${persianDigits(start?.time.orEmpty())} · ${statusLabel(appointment.status)}")
}
