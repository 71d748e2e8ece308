package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import ir.lannetor.barberowner.data.DashboardResponse
import ir.lannetor.barberowner.ui.theme.BarberSpacing

/**
 * What needs the owner now: customers waiting in the queue plus today's completed appointments
 * not yet fully paid, counted on the dashboard's first pages.
 */
internal fun attentionCount(dashboard: DashboardResponse): Int =
    dashboard.queue.items.count { it.status == "WAITING" } +
        dashboard.appointments.items.count { it.status == "COMPLETED" && it.paymentState != "PAID" }

@Composable
internal fun HomeScreen(state: OwnerUiState, viewModel: OwnerViewModel, onOpen: (String) -> Unit) {
    LaunchedEffect(Unit) { viewModel.loadDashboard() }
    val dashboard = state.dashboard
    val summary = dashboard.summary
    val queue = dashboard.queue.items
    ScreenPage("خانه", dashboard.date?.dateFa) {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) {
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
            val next = dashboard.nextAppointment
            FigureRow(
                "نوبت بعدی",
                next?.let { "${it.customerName}، ${persianDigits(it.startAt?.time.orEmpty())}" } ?: "نوبتی نمانده",
            )
        }
    }
}

/** A scrolling screen under a title, with an optional subtitle. */
@Composable
internal fun ScreenPage(title: String, subtitle: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(BarberSpacing.Lg),
        verticalArrangement = Arrangement.spacedBy(BarberSpacing.Sm),
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        content()
    }
}

@Composable
internal fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(BarberSpacing.Md), verticalArrangement = Arrangement.spacedBy(BarberSpacing.Xs), content = content)
    }
}

/** A label and its value, read as one node. */
@Composable
internal fun FigureRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
        Text(label, Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/** One choice among labelled options (id to label); the chosen one is marked. */
@Composable
internal fun ChoiceChips(title: String, options: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
        options.forEach { (id, label) ->
            FilterChip(selected = id == selected, onClick = { onSelect(id) }, label = { Text(label) })
        }
    }
}
