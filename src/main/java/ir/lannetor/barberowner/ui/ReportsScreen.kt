package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ir.lannetor.barberowner.ui.theme.BarberSpacing

private val reportRanges = listOf("today" to "امروز", "week" to "این هفته", "month" to "این ماه", "custom" to "بازه دلخواه")

private fun count(value: Int) = persianDigits(value.toString())

@Composable
internal fun ReportsScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    var range by remember { mutableStateOf("today") }
    var start by remember { mutableStateOf("") }
    var end by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { viewModel.loadReport(range) }
    val report = state.report
    OwnerScreenColumn("گزارش‌ها") {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(BarberSpacing.Xs)) {
            reportRanges.forEach { (key, label) ->
                FilterChip(
                    selected = range == key,
                    onClick = {
                        range = key
                        if (key != "custom") viewModel.loadReport(key)
                    },
                    label = { Text(label) },
                )
            }
        }
        if (range == "custom") {
            OwnerTextField(start, { start = it }, "از تاریخ (yyyy-MM-dd)", "report_start")
            OwnerTextField(end, { end = it }, "تا تاریخ (yyyy-MM-dd)", "report_end")
            OwnerButton("نمایش گزارش", !state.loading && start.isNotBlank() && end.isNotBlank()) {
                viewModel.loadReport("custom", start.trim(), end.trim())
            }
        }
        report.range?.let { Text("از ${it.start?.dateFa.orEmpty()} تا ${it.end?.dateFa.orEmpty()}") }
        with(report.summary) {
            OwnerCard("خلاصه") {
                Text("نوبت‌ها: ${count(totalBookings)}")
                Text("انجام شده: ${count(completedAppointments)}")
                Text("لغو شده: ${count(cancellations)}")
                Text("عدم حضور: ${count(noShows)}")
                Text("درآمد: ${formatMoney(revenue)}")
                Text("انعام: ${formatMoney(tips)}")
            }
        }
        OwnerCard("خدمات پرفروش") {
            report.topServices.forEach { Text("${it.name}: ${count(it.count)} بار · ${formatMoney(it.revenue)}") }
        }
        OwnerCard("عملکرد آرایشگران") {
            report.barberPerformance.forEach {
                Text("${it.name}: ${count(it.bookings)} نوبت، ${count(it.completed)} انجام شده · ${formatMoney(it.revenue)} · انعام ${formatMoney(it.tips)}")
            }
        }
        OwnerCard("درآمد روزانه") {
            report.dailyRevenue.forEach { Text("${it.dateFa ?: it.date}: ${formatMoney(it.revenue)} · انعام ${formatMoney(it.tips)}") }
        }
        with(report.queueSummary) {
            OwnerCard("صف") {
                Text("کل: ${count(total)} · در انتظار: ${count(waiting)} · فراخوانی شده: ${count(called)} · در حال خدمت: ${count(inService)}")
            }
        }
        OwnerCard("نوبت‌های بازه") {
            report.appointments.items.forEach {
                Text("${it.customerName} · ${it.serviceName} · ${it.startAt?.dateFa.orEmpty()} ${it.startAt?.time.orEmpty()} · ${statusLabel(it.status)} · ${formatMoney(it.price)}")
            }
        }
        OwnerCard("صف بازه") {
            report.queue.items.forEach { Text("${it.displayName} · ${it.serviceName.orEmpty()} · ${queueStatusLabel(it.status)}") }
        }
        if (report.appointments.pagination.hasNext || report.queue.pagination.hasNext) OwnerButton("نمایش بیشتر", !state.loading, viewModel::loadMoreReport)
    }
}
