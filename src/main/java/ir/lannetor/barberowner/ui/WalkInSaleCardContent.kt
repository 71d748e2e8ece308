/*
 * Renders one walk-in sale as a card body: its name, a date/time and status line, a payment method
 * and total line, an item summary, and a full-width button. The button writes this sale into the
 * caller-owned selectedHistoryReceipt state, so several cards can share one selection holder.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import ir.lannetor.barberowner.data.WalkInSale
import ir.lannetor.barberowner.ui.theme.BarberSpacing

@Composable
internal fun WalkInSaleCardContent(
    sale: WalkInSale,
    selectedHistoryReceipt: MutableState<WalkInSale?>,
) {
    Column(
        modifier = Modifier.padding(BarberSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(BarberSpacing.Xs),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = sale.displayName,
            fontWeight = FontWeight.Bold,
        )
        // A null createdAt turns both date and time into empty strings, so the line still shows
        // the status, with leading spaces.
        Text("${sale.createdAt?.dateFa.orEmpty()} ${sale.createdAt?.time.orEmpty()} · ${statusLabel(sale.status)}")
        Text("${paymentMethodLabel(sale.paymentMethod)} · ${formatMoney(sale.totalAmount)}")
        // The count suffix appears only above one, e.g. quantity 3 gives "name × 3". An empty item
        // list yields an empty Text.
        Text(sale.items.joinToString("، ") { it.serviceName + if (it.quantity > 1) " × ${it.quantity}" else "" })
        // Each click overwrites whatever sale was selected before, so only the latest card's sale
        // stays selected.
        OutlinedButton(
            onClick = { selectedHistoryReceipt.value = sale },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("نمایش رسید") }
    }
}
