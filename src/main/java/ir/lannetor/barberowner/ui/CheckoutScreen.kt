/*
 * Records payments for one appointment. With no checkout loaded, it lists the loaded appointments
 * to choose from. Once one is chosen, it shows the totals, the latest payment receipt if there is
 * one, and a form to record another payment. All loading and writing goes through the callbacks,
 * so the screen itself holds only the form's draft values. The receipt's new balance is the same
 * totals.balanceDue shown in the block above it.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

@Composable
fun CheckoutScreen(
    state: OwnerUiState,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onCheckout: (String) -> Unit,
    onCreatePayment: (String, Map<String, Any>) -> Unit,
    onClearReceipt: () -> Unit,
) {
    // Runs once each time the screen enters composition, calling whatever the caller wires to
    // onRefresh.
    LaunchedEffect(Unit) { onRefresh() }
    val checkout = state.checkout
    val appointment = checkout?.appointment
    ScreenPage("تسویه حساب") {
        // Both must be present, so a checkout without an appointment also falls back to the
        // picker. The picker labels each appointment's paymentState through statusLabel.
        if (checkout == null || appointment == null) {
            Text("نوبتی را برای تسویه انتخاب کنید.")
            state.appointments.forEach {
                OutlinedButton(
                    onClick = { onCheckout(it.id) },
                    modifier = ButtonWidth,
                ) { Text("${it.customerName} · ${it.serviceName} · ${statusLabel(it.paymentState)}") }
            }
            return@ScreenPage
        }
        val totals = checkout.totals
        InfoCard {
            Text("${appointment.customerName} · ${appointment.serviceName}", fontWeight = FontWeight.Bold)
            FigureRow("قیمت خدمت", formatMoney(totals.servicePrice))
            FigureRow("تخفیف", formatMoney(totals.discountAmount))
            FigureRow("پرداخت‌شده", formatMoney(totals.servicePaid))
            FigureRow("انعام", formatMoney(totals.tipTotal))
            FigureRow("مبلغ نهایی", formatMoney(totals.finalTotal))
            FigureRow("مانده", formatMoney(totals.balanceDue))
            FigureRow("وضعیت پرداخت", statusLabel(totals.paymentState))
        }
        checkout.payment?.let { payment ->
            InfoCard {
                Text("رسید پرداخت", fontWeight = FontWeight.Bold)
                FigureRow("مبلغ", formatMoney(payment.amount))
                FigureRow("انعام", formatMoney(payment.tip))
                FigureRow("روش", paymentMethodLabel(payment.method))
                FigureRow("زمان", payment.paidAt?.let { "${it.dateFa} ${persianDigits(it.time)}" }.orEmpty())
                FigureRow("مانده جدید", formatMoney(totals.balanceDue))
            }
        }
        // Keyed on appointment.id, so switching to another appointment starts with an empty form
        // and the first payment method, while a rotation keeps the draft.
        var amount by rememberSaveable(appointment.id) { mutableStateOf("") }
        var tip by rememberSaveable(appointment.id) { mutableStateOf("") }
        var method by rememberSaveable(appointment.id) { mutableStateOf(paymentMethods.first()) }
        TaggedField("مبلغ (تومان)", amount, "payment_amount", number = true) { amount = it }
        TaggedField("انعام (تومان)", tip, "payment_tip", number = true) { tip = it }
        ChoiceChips("روش پرداخت", paymentMethods.map { it to paymentMethodLabel(it) }, method) { method = it }
        // When tomans gives null the button stays disabled. A tip that tomans cannot read does not
        // block the payment and is sent as 0 instead.
        val amountToman = tomans(amount)
        Button(
            onClick = {
                if (amountToman != null) {
                    // The amount check is repeated inside onClick so the map gets a non-null
                    // value. method is the payment method key, not its label.
                    onCreatePayment(appointment.id, mapOf("amount" to amountToman, "tip" to (tomans(tip) ?: 0L), "method" to method))
                }
            },
            enabled = amountToman != null,
            modifier = ButtonWidth,
        ) { Text("ثبت پرداخت") }
        OutlinedButton(onClick = onClearReceipt, modifier = ButtonWidth) {
            Text("بستن و انتخاب نوبت دیگر")
        }
    }
}
