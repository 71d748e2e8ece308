/*
 * Builds the home tab: a highlighted card for what needs doing now, then today's summary figures.
 * The dashboard is loaded once on entry and read from OwnerUiState. The card's content comes from
 * HomeScreenCardContent, fed with the attention count and the current and next queue customers.
 * Its navigation callbacks are turned into onOpen calls with the route strings "checkout", "queue"
 * and "walk_in".
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ir.lannetor.barberowner.data.DashboardResponse

/**
 * What needs the owner now: customers waiting in the queue plus today's completed appointments
 * not yet fully paid, counted on the dashboard's first pages.
 */
internal fun attentionCount(dashboard: DashboardResponse): Int =
    dashboard.queue.items.count { it.status == "WAITING" } +
        dashboard.appointments.items.count { it.status == "COMPLETED" && it.paymentState != "PAID" }

@Composable
internal fun HomeScreen(state: OwnerUiState, viewModel: OwnerViewModel, onOpen: (String) -> Unit) {
    // Keyed on Unit, so it loads once on entry to the screen, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadDashboard() }
    val dashboard = state.dashboard
    val summary = dashboard.summary
    val queue = dashboard.queue.items
    // The dashboard date's Persian text is the subtitle. Without one, ScreenPage shows no
    // subtitle.
    ScreenPage("خانه", dashboard.date?.dateFa) {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
            // with makes the HomeScreenCardContent object the receiver, so its Content is called
            // on it inside the card.
            with(
                HomeScreenCardContent(
                    attentionCount = attentionCount(dashboard),
                    currentQueueCustomer = queue.firstOrNull { it.status == "IN_SERVICE" },
                    nextQueueCustomer = queue.firstOrNull { it.status == "WAITING" },
                    onOpenCheckout = { onOpen("checkout") },
                    onOpenQueue = { onOpen("queue") },
                    onOpenWalkIn = { onOpen("walk_in") },
                ),
            ) { Content() }
        }
        InfoCard {
            Text("خلاصه امروز", fontWeight = FontWeight.Bold)
            FigureRow("نوبت‌های امروز", persianDigits(summary.todayAppointments.toString()))
            FigureRow("انجام‌شده امروز", persianDigits(summary.completedAppointments.toString()))
            FigureRow("درآمد", formatMoney(summary.revenue))
            FigureRow("انعام", formatMoney(summary.tips))
            FigureRow("صف حضوری", persianDigits(summary.walkInQueue.toString()))
            FigureRow("آرایشگران فعال", persianDigits(summary.activeBarbers.toString()))
            // A null next appointment shows the "no appointment left" text. A missing start time
            // leaves only the name and the comma.
            val next = dashboard.nextAppointment
            FigureRow(
                "نوبت بعدی",
                next?.let { "${it.customerName}، ${persianDigits(it.startAt?.time.orEmpty())}" } ?: "نوبتی نمانده",
            )
        }
    }
}
