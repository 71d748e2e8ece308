/*
 * Shows the assistant conversation and a message box, but only when the bootstrap marks the
 * assistant available; otherwise it shows just the reason. When a reply needs approval,
 * pendingConfirmation is set and the screen offers confirm and cancel, both sent to the view
 * model. Every button is disabled while state.loading is true, so a send cannot overlap a
 * confirmation.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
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
import ir.lannetor.barberowner.ui.theme.BarberDimensions
import ir.lannetor.barberowner.ui.theme.BarberSpacing

@Composable
internal fun AssistantScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    val availability = state.bootstrap?.assistant
    var message by remember { mutableStateOf("") }
    // The draft is cleared only once a reply has been added, so a failed send keeps it for retry.
    LaunchedEffect(state.assistantMessages.size) { message = "" }
    ScreenPage("دستیار") {
        // A bootstrap that has not arrived also counts as unavailable. A blank reason falls back
        // to the fixed text, and the early return hides the conversation and the input as well.
        if (availability?.available != true) {
            Text(availability?.reason?.takeIf { it.isNotBlank() } ?: "دستیار در حال حاضر در دسترس نیست.")
            return@ScreenPage
        }
        state.assistantMessages.forEach { (role, text) ->
            InfoCard {
                Text(if (role == "user") "شما" else "دستیار", fontWeight = FontWeight.Bold)
                Text(text)
            }
        }
        if (state.pendingConfirmation != null) {
            Text("این کار پیش از انجام به تأیید شما نیاز دارد.")
            Row(horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
                val target = Modifier.weight(1f).heightIn(min = BarberDimensions.TouchTarget)
                Button(onClick = viewModel::confirmAssistant, enabled = !state.loading, modifier = target) { Text("تأیید و انجام") }
                OutlinedButton(onClick = viewModel::cancelAssistant, enabled = !state.loading, modifier = target) { Text("انصراف") }
            }
        }
        TaggedField("پیام به دستیار", message, "assistant_message") { message = it }
        // The draft is trimmed before sending, and a blank draft cannot be sent; for example, "
        // " leaves the button disabled.
        Button({ viewModel.sendAssistant(message.trim()) }, ButtonWidth, !state.loading && message.isNotBlank()) { Text("ارسال") }
    }
}
