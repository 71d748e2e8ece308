/*
 * Renders one queue entry's details and up to three action buttons inside a card. The buttons
 * never change the entry themselves. Assigning a barber stores the entry in assignTarget. Status
 * and cancel actions store a PendingQueueAction in pendingAction for some other code to confirm
 * and carry out.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import ir.lannetor.barberowner.data.QueueEntry
import ir.lannetor.barberowner.ui.theme.BarberSpacing

// Card body for one queue entry: its details plus the assign, next-status and cancel buttons.
internal class QueueEntryColumnContent(
    private val index: Int,
    private val entry: QueueEntry,
    private val state: OwnerUiState,
    private val assignTarget: MutableState<QueueEntry?>,
    private val pendingAction: MutableState<PendingQueueAction?>,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            Modifier.padding(BarberSpacing.Lg),
            verticalArrangement = Arrangement.spacedBy(BarberSpacing.Sm),
        ) {
            // index is zero-based, so the entry at index 0 is shown as "1. " followed by its name.
            Text("${index + 1}. ${entry.displayName}", fontWeight = FontWeight.Bold)
            // A null serviceName or barberName shows a fixed placeholder text instead.
            Text(entry.serviceName ?: "خدمت مشخص نشده")
            Text("وضعیت: ${queueStatusLabel(entry.status)}")
            Text("زمان انتظار تقریبی: ${entry.estimatedWaitMinutes} دقیقه")
            Text("آرایشگر: ${entry.barberName ?: "تخصیص داده نشده"}")
            // Without manage permission, the assign button is hidden entirely. It is also hidden
            // for statuses outside assignableQueueStatuses.
            if (state.queueData.canManage && entry.status in assignableQueueStatuses) {
                OutlinedButton(
                    onClick = { assignTarget.value = entry },
                    enabled = !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("انتخاب/تغییر آرایشگر") }
            }
            // The button appears whenever nextQueueStatus returns a status, even without manage
            // permission. In that case it is shown disabled rather than hidden, unlike the assign
            // button.
            nextQueueStatus(entry.status)?.let { next ->
                OutlinedButton(
                    onClick = {
                        pendingAction.value = PendingQueueAction(
                            type = "status",
                            title = "تغییر وضعیت صف",
                            message = "وضعیت ${entry.displayName} به «${queueStatusLabel(next)}» تغییر کند؟",
                            entryId = entry.id,
                            nextStatus = next,
                        )
                    },
                    enabled = state.queueData.canManage && !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("بعدی: ${queueStatusLabel(next)}") }
            }
            // The cancel button reuses the "status" action type with a hard-coded CANCELLED
            // target, so it goes through the same confirmation path as the next-status button.
            if (entry.status in activeQueueStatuses) {
                OutlinedButton(
                    onClick = {
                        pendingAction.value = PendingQueueAction(
                            type = "status",
                            title = "لغو مراجعه حضوری",
                            message = "مراجعه ${entry.displayName} از صف لغو شود؟",
                            entryId = entry.id,
                            nextStatus = "CANCELLED",
                        )
                    },
                    enabled = state.queueData.canManage && !state.loading,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("لغو مراجعه") }
            }
        }
    }
}
