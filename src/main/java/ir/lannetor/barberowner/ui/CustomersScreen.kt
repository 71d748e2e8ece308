/*
 * Shows the owner's customer list with a search box and paging, and swaps the list for one
 * customer's full record once details are loaded. All data arrives in OwnerUiState, and every
 * action goes out through the lambdas passed in, so the screen itself holds only the search text
 * and the edit form. Tapping a card asks for details. While state.customerDetails is non-null,
 * CustomerRecord is drawn instead of the list. Its close button calls clearCustomerDetails to
 * bring the list back.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ir.lannetor.barberowner.data.CustomerCrmResponse
import ir.lannetor.barberowner.ui.theme.BarberSpacing

@Composable
internal fun CustomersScreen(
    state: OwnerUiState,
    loadCustomers: (String?) -> Unit,
    loadMoreCustomers: () -> Unit,
    retryLastRequest: () -> Unit,
    loadCustomerDetails: (String) -> Unit,
    updateCustomer: (String, Map<String, Any>) -> Unit,
    clearCustomerDetails: () -> Unit,
) {
    // Runs once when the screen enters composition and passes null rather than the empty query
    // string. Later searches go through the button below.
    LaunchedEffect(Unit) { loadCustomers(null) }
    var query by remember { mutableStateOf("") }
    ScreenPage("مشتریان") {
        val record = state.customerDetails
        // The record view replaces everything else on the page. The early return stops the search
        // field and list from also being drawn under it.
        if (record != null) {
            CustomerRecord(record, state.loading, { updateCustomer(record.profile.userId, it) }, clearCustomerDetails)
            return@ScreenPage
        }
        TaggedField("نام، تلفن یا ایمیل", query, "customer_search") { query = it }
        // Sends the query exactly as typed, without trimming. The button is disabled while any
        // request is loading.
        Button({ loadCustomers(query) }, ButtonWidth, enabled = !state.loading) { Text("جستجو") }
        // The empty message is held back while loading, so it does not flash before the first page
        // arrives.
        if (state.customers.isEmpty() && !state.loading) Text("مشتری‌ای پیدا نشد.")
        state.customers.forEach { customer ->
            Card({ loadCustomerDetails(customer.id) }, Modifier.fillMaxWidth()) {
                Column(Modifier.padding(BarberSpacing.Md), verticalArrangement = Arrangement.spacedBy(BarberSpacing.Xs)) {
                    Text(customer.name, fontWeight = FontWeight.Bold)
                    Text(customer.phone ?: "بدون تلفن")
                    Text("آخرین مراجعه: ${customer.lastVisit ?: "ندارد"}")
                }
            }
        }
        // Shown only while the pagination says another page exists.
        if (state.customersPagination.hasNext) LoadMoreButton(loadMoreCustomers)
    }
}

/**
 * Maps channel codes to labels. A code that is not listed is shown as sent.
 */
private val channelLabels = mapOf("SMS" to "پیامک", "EMAIL" to "ایمیل", "WHATSAPP" to "واتساپ")

/**
 * For example, given = false yields the label followed by the "disagree" word.
 */
private fun consent(label: String, given: Boolean) = "$label: ${if (given) "موافق" else "مخالف"}"

@Composable
private fun CustomerRecord(
    record: CustomerCrmResponse,
    busy: Boolean,
    onSave: (Map<String, Any>) -> Unit,
    onClose: () -> Unit,
) {
    val profile = record.profile
    val preference = record.communicationPreference
    val visits = record.visitSummary
    Text(profile.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Text("تلفن: ${profile.phone ?: "ثبت نشده"}")
    Text("ایمیل: ${profile.email ?: "ثبت نشده"}")
    profile.notes?.let { Text("یادداشت: $it") }
    profile.preferences?.let { Text("سلیقه: $it") }
    if (record.tags.isNotEmpty()) Text("برچسب‌ها: ${record.tags.joinToString("، ") { it.name }}")
    // A null channel shows the "none" text. An unlisted one falls back to its raw code.
    Text("کانال ترجیحی: ${preference.preferredChannel?.let { channelLabels[it] ?: it } ?: "ندارد"}")
    Text(
        listOf(consent("پیامک", preference.smsConsent), consent("ایمیل", preference.emailConsent), consent("واتساپ", preference.whatsappConsent))
            .joinToString(" · "),
    )
    Text("نوبت‌ها: ${visits.appointmentCount} (انجام‌شده ${visits.completedAppointmentCount}) · مراجعه حضوری: ${visits.walkInVisitCount}")
    Text("آخرین مراجعه: ${visits.lastVisitAt?.dateFa ?: "ندارد"}")
    SectionTitle("سابقه نوبت‌ها")
    record.appointmentHistory.forEach {
        Text("${it.startAt?.dateFa.orEmpty()} ${it.startAt?.time.orEmpty()} · ${it.service.name} · ${it.barber?.name ?: "بدون آرایشگر"} · ${statusLabel(it.status)} · ${formatMoney(it.price)}")
    }
    SectionTitle("سابقه دریافت حضوری")
    record.walkInHistory.forEach { sale ->
        Text("${sale.createdAt?.dateFa.orEmpty()} · ${sale.items.joinToString("، ") { "${it.serviceName} × ${it.quantity}" }} · ${formatMoney(sale.totalAmount)}")
    }
    SectionTitle("ویرایش پرونده")
    val fields = listOf("name" to "نام", "phone" to "تلفن", "email" to "ایمیل", "notes" to "یادداشت")
    // Keyed on profile, so the form is rebuilt from the record whenever a profile that is not
    // equal arrives, and unsaved edits are dropped. The four keys set here are the only ones
    // fields reads, which is why getValue below cannot throw.
    var form by remember(profile) {
        mutableStateOf(mapOf("name" to profile.name, "phone" to profile.phone.orEmpty(), "email" to profile.email.orEmpty(), "notes" to profile.notes.orEmpty()))
    }
    fields.forEach { (key, label) -> TaggedField(label, form.getValue(key), "customer_$key") { form = form + (key to it) } }
    // All four trimmed values are sent, so a cleared phone goes out as "". For example, a name of
    // " Reza " is sent as "Reza". Saving is blocked while busy or while the name is blank.
    Button({ onSave(form.mapValues { it.value.trim() }) }, ButtonWidth, enabled = !busy && form.getValue("name").isNotBlank()) {
        Text("ذخیره تغییرات")
    }
    OutlinedButton(onClose, ButtonWidth) { Text("بستن پرونده") }
}
