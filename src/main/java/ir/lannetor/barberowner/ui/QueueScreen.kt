/*
 * Runs the walk-in queue screen. It calls the next customer, lists queue entries with paging, adds
 * a walk-in, and marks today's appointments as arrived. Queue data comes from OwnerUiState, and
 * every request goes out through the lambdas passed in. Each entry row can request one of two
 * dialogs by setting a MutableState holder, pendingAction for a status change or assignTarget for
 * choosing a barber, and the dialogs drawn after the page act on it. The helpers at the end build
 * request bodies, and QueueDialog supplies the common cancel button.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import ir.lannetor.barberowner.data.QueueEntry
import ir.lannetor.barberowner.data.WalkInBarber
import ir.lannetor.barberowner.data.WalkInCustomer

@Composable
internal fun QueueScreen(
    state: OwnerUiState,
    loadQueue: () -> Unit,
    loadMoreQueue: () -> Unit,
    retryLastRequest: () -> Unit,
    createQueue: (Map<String, Any>) -> Unit,
    assignQueue: (String, String) -> Unit,
    callNextCustomer: () -> Unit,
    updateQueueStatus: (String, String) -> Unit,
    markAppointmentArrived: (String) -> Unit,
) {
    // Keyed on Unit, so the queue loads once per entry to the screen.
    LaunchedEffect(Unit) { loadQueue() }
    val data = state.queueData
    // Kept as MutableState holders, not delegated properties, because they are handed to
    // QueueEntryColumnContent. A non-null value opens the matching dialog below.
    val assignTarget = remember { mutableStateOf<QueueEntry?>(null) }
    val pendingAction = remember { mutableStateOf<PendingQueueAction?>(null) }
    var customerId by remember { mutableStateOf<String?>(null) }
    var customerName by remember { mutableStateOf("") }
    var serviceId by remember { mutableStateOf<String?>(null) }
    var barberId by remember { mutableStateOf<String?>(null) }
    ScreenPage("صف حضوری") {
        Button(callNextCustomer, ButtonWidth, enabled = data.canManage && !state.loading) { Text("فراخوانی نفر بعدی") }
        if (state.queue.isEmpty()) Text("کسی در صف نیست.")
        state.queue.forEachIndexed { index, entry ->
            Card(Modifier.fillMaxWidth()) { QueueEntryColumnContent(index, entry, state, assignTarget, pendingAction)(this) }
        }
        if (data.pagination.hasNext) LoadMoreButton(loadMoreQueue)
        SectionTitle("افزودن مراجعه حضوری")
        CustomerChoice(data.customers, customerId, { customerId = it }, customerName, { customerName = it }, "queue_customer_name")
        ChoiceChips("خدمت", data.services.map { it.id to it.name }, serviceId) { serviceId = it }
        BarberChoice(data.barbers, barberId) { barberId = it }
        Button(
            { createQueue(customerChoiceBody(customerId, customerName) + mapOfNotNull("serviceId" to serviceId, "barberUserId" to barberId)) },
            ButtonWidth,
            enabled = serviceId != null && (customerId != null || customerName.isNotBlank()) && !state.loading,
        ) { Text("افزودن به صف") }
        SectionTitle("نوبت‌های امروز")
        if (data.appointments.isEmpty()) Text("نوبتی برای ثبت حضور نیست.")
        data.appointments.forEach {
            InfoCard {
                Text("${it.startAt?.time.orEmpty()} · ${it.customerName}", fontWeight = FontWeight.Bold)
                Text("${it.serviceName} · ${it.barberName ?: "بدون آرایشگر"} · ${statusLabel(it.status)}")
                OutlinedButton({ markAppointmentArrived(it.id) }, ButtonWidth, enabled = !state.loading) { Text("ثبت حضور") }
            }
        }
    }
    pendingAction.value?.let { action ->
        QueueDialog(action.title, { pendingAction.value = null }, confirm = {
            TextButton({
                pendingAction.value = null
                if (action.entryId != null && action.nextStatus != null) updateQueueStatus(action.entryId, action.nextStatus)
            }) { Text("تأیید") }
        }) { Text(action.message) }
    }
    assignTarget.value?.let { entry ->
        QueueDialog("آرایشگر ${entry.displayName}", { assignTarget.value = null }) {
            Column {
                data.barbers.forEach { barber ->
                    OutlinedButton(
                        { assignTarget.value = null; assignQueue(entry.id, barber.userId) },
                        Modifier.fillMaxWidth().testTag("assign_${barber.userId}"),
                        enabled = barber.available,
                    ) { Text(barber.name + barber.reason?.let { " · $it" }.orEmpty()) }
                }
            }
        }
    }
}

@Composable
private fun QueueDialog(title: String, onDismiss: () -> Unit, confirm: @Composable () -> Unit = {}, body: @Composable () -> Unit) =
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = { TextButton(onDismiss) { Text("انصراف") } },
        title = { Text(title) },
        text = body,
    )

/**
 * Drops pairs whose value is null, so the body never contains null values.
 */
private fun mapOfNotNull(vararg pairs: Pair<String, Any?>): Map<String, Any> =
    pairs.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()

/** The chosen customer's id, otherwise the typed name; empty when neither is given. */
internal fun customerChoiceBody(customerId: String?, customerName: String): Map<String, Any> =
    mapOfNotNull("customerId" to customerId, "customerName" to customerName.trim().takeIf { customerId == null && it.isNotEmpty() })

/** An optional barber: the first chip, "none", stands for null. */
@Composable
internal fun BarberChoice(barbers: List<WalkInBarber>, barberId: String?, onSelect: (String?) -> Unit) =
    ChoiceChips("آرایشگر", listOf("" to "بدون آرایشگر") + barbers.map { it.userId to it.name }, barberId ?: "") { onSelect(it.ifEmpty { null }) }

/** A listed customer or, with "new customer" chosen, a typed name. */
@Composable
internal fun CustomerChoice(
    customers: List<WalkInCustomer>,
    customerId: String?,
    onCustomerId: (String?) -> Unit,
    customerName: String,
    onCustomerName: (String) -> Unit,
    nameTag: String,
) {
    // Same empty-id trick as BarberChoice: "" marks the new-customer chip and becomes null.
    ChoiceChips("مشتری", listOf("" to "مشتری جدید") + customers.map { it.id to it.name }, customerId ?: "") { onCustomerId(it.ifEmpty { null }) }
    // The name field shows only while no listed customer is chosen. A name typed earlier stays in
    // state but is ignored once an id is set.
    if (customerId == null) TaggedField("نام مشتری جدید", customerName, nameTag, onChange = onCustomerName)
}
