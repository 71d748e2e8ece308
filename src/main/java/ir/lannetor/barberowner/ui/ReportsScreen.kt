/*
 * Shows the owner's report for a preset or custom date range: summary counts and money, top
 * services, barber performance, daily revenue, queue counts, and the range's appointments and
 * queue entries. The range chips and date fields are local state, and the report itself comes from
 * OwnerUiState after viewModel.loadReport. A preset loads as soon as it is picked, while a custom
 * range waits for both dates and a button press. One load-more button covers both paged lists.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight

/**
 * The first value of each pair is the range id passed to loadReport, and the second is its chip
 * label.
 */
private val reportRanges = listOf("today" to "امروز", "week" to "این هفته", "month" to "این ماه", "custom" to "بازه دلخواه")

/**
 * Persian-digit text of a count, so 12 becomes "۱۲".
 */
private fun count(value: Int) = persianDigits(value.toString())

@Composable
internal fun ReportsScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    var range by remember { mutableStateOf("today") }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    // Runs once, with the initial "today". Later changes go through the chip handler, not this
    // effect.
    LaunchedEffect(Unit) { viewModel.loadReport(range) }
    val report = state.report
    ScreenPage("گزارش‌ها") {
        // A custom range loads only once both dates are given and the owner asks for it.
        ChoiceChips("بازه", reportRanges, range) {
            range = it
            // Picking "custom" changes no data, so the last report stays shown until the owner
            // asks for the custom one.
            if (it != "custom") viewModel.loadReport(it)
        }
        if (range == "custom") {
            TaggedField("از تاریخ (yyyy-MM-dd)", start, "report_start") { start = it }
            TaggedField("تا تاریخ (yyyy-MM-dd)", end, "report_end") { end = it }
            Button({
                // The trimmed dates are sent without checking their format.
                viewModel.loadReport("custom", start.trim(), end.trim())
            }, ButtonWidth, !state.loading && start.isNotBlank() && end.isNotBlank()) { Text("نمایش گزارش") }
        }
        // Drawn only when the report carries a range. A missing start or end date leaves that side
        // empty.
        report.range?.let { Text("از ${it.start?.dateFa.orEmpty()} تا ${it.end?.dateFa.orEmpty()}") }
        InfoCard {
            Text("خلاصه", fontWeight = FontWeight.Bold)
            with(report.summary) {
                FigureRow("نوبت‌ها", count(totalBookings))
                FigureRow("انجام شده", count(completedAppointments))
                FigureRow("لغو شده", count(cancellations))
                FigureRow("عدم حضور", count(noShows))
                FigureRow("درآمد", formatMoney(revenue))
                FigureRow("انعام", formatMoney(tips))
            }
        }
        InfoCard {
            Text("خدمات پرفروش", fontWeight = FontWeight.Bold)
            report.topServices.forEach { FigureRow(it.name, "${count(it.count)} بار · ${formatMoney(it.revenue)}") }
        }
        InfoCard {
            Text("عملکرد آرایشگران", fontWeight = FontWeight.Bold)
            report.barberPerformance.forEach {
                FigureRow(it.name, "${count(it.completed)} از ${count(it.bookings)} نوبت · ${formatMoney(it.revenue)} · انعام ${formatMoney(it.tips)}")
            }
        }
        InfoCard {
            Text("درآمد روزانه", fontWeight = FontWeight.Bold)
            // Falls back to the raw date when there is no Persian date text.
            report.dailyRevenue.forEach { FigureRow(it.dateFa ?: it.date, "${formatMoney(it.revenue)} · انعام ${formatMoney(it.tips)}") }
        }
        InfoCard {
            Text("صف", fontWeight = FontWeight.Bold)
            with(report.queueSummary) {
                FigureRow("کل", count(total))
                FigureRow("در انتظار", count(waiting))
                FigureRow("فراخوانی شده", count(called))
                FigureRow("در حال خدمت", count(inService))
            }
        }
        InfoCard {
            Text("نوبت‌های بازه", fontWeight = FontWeight.Bold)
            report.appointments.items.forEach {
                Text("${it.customerName} · ${it.serviceName} · ${it.startAt?.dateFa.orEmpty()} ${persianDigits(it.startAt?.time.orEmpty())} · ${statusLabel(it.status)}")
            }
        }
        InfoCard {
            Text("صف بازه", fontWeight = FontWeight.Bold)
            report.queue.items.forEach { Text("${it.displayName} · ${it.serviceName.orEmpty()} · ${queueStatusLabel(it.status)}") }
        }
        // Shown while either list has another page. Both lists share this one button.
        if (report.appointments.pagination.hasNext || report.queue.pagination.hasNext) {
            LoadMoreButton(viewModel::loadMoreReport)
        }
    }
}
