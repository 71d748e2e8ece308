/*
 * Builds the walk-in sales page: any receipt to show, a form for a new sale, and the list of
 * recorded sales with paging. The form's values live only in remembered local state and leave the
 * screen only when the submit button passes them to onCreateSale as one map body. The caller
 * answers through OwnerUiState, which supplies the customers, barbers, services, sales list,
 * loading flag and walkInReceipt. Two receipts can be open at once: the one just recorded, held in
 * state and closed through onClearReceipt, and one picked from history, held locally and closed by
 * resetting it.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import ir.lannetor.barberowner.data.WalkInSale
import ir.lannetor.barberowner.ui.theme.BarberSpacing

@Composable
internal fun WalkInSalesScreen(
    state: OwnerUiState,
    onLoad: () -> Unit,
    onLoadMore: () -> Unit,
    onCreateSale: (Map<String, Any?>) -> Unit,
    onRetry: () -> Unit,
    onClearReceipt: () -> Unit,
) {
    // Keyed on Unit, so onLoad runs once each time the screen enters composition, not on every
    // recomposition; a new state arriving does not trigger another load.
    LaunchedEffect(Unit) { onLoad() }
    val data = state.walkInSales
    // Kept as a MutableState object rather than a delegated var so the same holder can be handed
    // to each history card; setting its value to null hides the history receipt.
    val selectedHistoryReceipt = remember { mutableStateOf<WalkInSale?>(null) }
    var customerId by remember { mutableStateOf<String?>(null) }
    var customerName by remember { mutableStateOf("") }
    var barberId by remember { mutableStateOf<String?>(null) }
    // Count per service id; a service missing from the map counts as zero. Each tap assigns a new
    // map, since mutableStateOf only notices a new value, not a change made inside the old one.
    var quantities by remember { mutableStateOf(mapOf<String, Int>()) }
    var discount by remember { mutableStateOf("") }
    var tip by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(paymentMethods.first()) }
    ScreenPage("دریافت حضوری") {
        // Shown while the state carries a recorded receipt; its close button calls onClearReceipt
        // rather than touching any local state.
        state.walkInReceipt?.let { SaleReceipt("رسید فروش ثبت‌شده", it, "پاک کردن رسید", onClearReceipt) }
        selectedHistoryReceipt.value?.let { SaleReceipt("رسید فروش", it, "بستن رسید") { selectedHistoryReceipt.value = null } }
        SectionTitle("فروش جدید")
        CustomerChoice(data.customers, customerId, { customerId = it }, customerName, { customerName = it }, "walk_in_customer_name")
        BarberChoice(data.barbers, barberId) { barberId = it }
        Text("خدمات", style = MaterialTheme.typography.labelLarge)
        data.services.forEach { service ->
            val count = quantities[service.id] ?: 0
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
                Text("${service.name} · ${formatMoney(service.price)}", Modifier.weight(1f))
                // Disabled at zero, so a count never goes below 0. A count brought back to 0 stays
                // in the map and is dropped by the filter that builds items.
                OutlinedButton({ quantities = quantities + (service.id to count - 1) }, enabled = count > 0) { Text("−") }
                Text("$count")
                OutlinedButton({ quantities = quantities + (service.id to count + 1) }, Modifier.testTag("add_${service.id}")) { Text("+") }
            }
        }
        TaggedField("تخفیف (تومان)", discount, "walk_in_discount", number = true) { discount = it }
        TaggedField("انعام (تومان)", tip, "walk_in_tip", number = true) { tip = it }
        ChoiceChips("روش پرداخت", paymentMethods.map { it to paymentMethodLabel(it) }, method) { method = it }
        // Rebuilt on every recomposition from counts above zero only. For example, {svc-1: 2,
        // svc-2: 0} yields one item, svc-1 with quantity 2.
        val items = quantities.filterValues { it > 0 }.map { (id, n) -> mapOf("serviceId" to id, "quantity" to n) }
        // Enabled only with at least one item and while nothing is loading, which stops empty
        // sales and double submits during a request. The body is customerChoiceBody's map plus the
        // sale fields; on a shared key the right-hand map wins. Discount and tip fall back to 0
        // when tomans yields null, as for a blank field.
        Button(
            {
                onCreateSale(
                    customerChoiceBody(customerId, customerName) + mapOf(
                        "barberUserId" to barberId,
                        "items" to items,
                        "discount" to (tomans(discount) ?: 0L),
                        "tip" to (tomans(tip) ?: 0L),
                        "paymentMethod" to method,
                    ),
                )
            },
            ButtonWidth,
            enabled = items.isNotEmpty() && !state.loading,
        ) { Text("ثبت فروش") }
        SectionTitle("فروش‌های ثبت‌شده")
        // An empty list still shows the heading plus a message. Load more appears only while the
        // pagination reports a further page.
        if (data.items.isEmpty()) Text("فروشی ثبت نشده است.")
        data.items.forEach { Card(Modifier.fillMaxWidth()) { WalkInSaleCardContent(it, selectedHistoryReceipt) } }
        if (data.pagination.hasNext) LoadMoreButton(onLoadMore)
    }
}

/** The receipt of a sale, whether just recorded or chosen from the list. */
@Composable
private fun SaleReceipt(title: String, sale: WalkInSale, closeLabel: String, onClose: () -> Unit) {
    InfoCard {
        SectionTitle(title)
        Text(sale.displayName)
        sale.items.forEach { Text("${it.serviceName} × ${it.quantity} · ${formatMoney(it.unitPrice)}") }
        // Listed in a fixed order: subtotal, discount, tip, total. Every figure is taken from the
        // sale as given, and none is recomputed here.
        listOf("جمع خدمات" to sale.subtotal, "تخفیف" to sale.discountAmount, "انعام" to sale.tip, "مبلغ کل" to sale.totalAmount)
            .forEach { (label, money) -> Text("$label: ${formatMoney(money)}") }
        Text("روش پرداخت: ${paymentMethodLabel(sale.paymentMethod)}")
        OutlinedButton(onClose, ButtonWidth) { Text(closeLabel) }
    }
}
