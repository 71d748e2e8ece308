/*
 * Renders the body of a home-screen summary card: a heading, a message chosen from attentionCount,
 * the current and next queue customers, and three buttons that only invoke the constructor's
 * callbacks. The class keeps no state of its own, and each recomposition reads the constructor
 * values as given.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ir.lannetor.barberowner.data.QueueEntry
import ir.lannetor.barberowner.ui.theme.BarberDimensions
import ir.lannetor.barberowner.ui.theme.BarberSpacing

internal class HomeScreenCardContent(
    private val attentionCount: Int,
    private val currentQueueCustomer: QueueEntry?,
    private val nextQueueCustomer: QueueEntry?,
    private val onOpenCheckout: () -> Unit,
    private val onOpenQueue: () -> Unit,
    private val onOpenWalkIn: () -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(BarberSpacing.Lg),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("اولویت‌های امروز", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // Any count above zero picks the first message with the number placed at its start, so
            // 3 begins it with "3". Zero or a negative count shows the fallback text.
            Text(
                if (attentionCount > 0) {
                    "$attentionCount مورد نیازمند توجه است. صف و پرداخت‌های امروز را بررسی کنید."
                } else {
                    "مورد فوری ثبت نشده است؛ وضعیت امروز را از همین‌جا پیگیری کنید."
                },
                color = MaterialTheme.colorScheme.onPrimaryContainer
            )
            // A null entry shows fallback text instead of a name.
            Text("در حال خدمت: ${currentQueueCustomer?.displayName ?: "موردی نیست"}", color = MaterialTheme.colorScheme.onPrimaryContainer)
            Text("نفر بعدی: ${nextQueueCustomer?.displayName ?: "مشتری منتظر نیست"}", color = MaterialTheme.colorScheme.onPrimaryContainer)
            Row(
                horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Sm),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the Sm
                // gap. heightIn sets only a minimum, which lets wrapped labels grow taller, and
                // Top alignment keeps both buttons aligned at the top.
                Button(onClick = onOpenQueue, modifier = Modifier.weight(1f).heightIn(min = BarberDimensions.TouchTarget)) { Text("مدیریت صف") }
                OutlinedButton(onClick = onOpenWalkIn, modifier = Modifier.weight(1f).heightIn(min = BarberDimensions.TouchTarget)) { Text("ثبت سریع") }
            }
            // Sits alone below the row and spans the full width.
            OutlinedButton(onClick = onOpenCheckout, modifier = Modifier.fillMaxWidth().heightIn(min = BarberDimensions.TouchTarget)) { Text("پرداخت") }
        }
    }
}
