/*
 * Lets the owner record a new expense, browse the recorded ones page by page, and void one with a
 * written reason. The form fields are local Compose state, and the list, pagination and loading
 * flag come from OwnerUiState. Every change goes through the OwnerViewModel calls: loadExpenses
 * once on entry, createExpense with a map body, loadMoreExpenses, and voidExpense. Choosing to
 * void only stores the expense in voiding, and the dialog drawn after the page sends the request.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import ir.lannetor.barberowner.data.Expense
import ir.lannetor.barberowner.ui.theme.BarberDimensions
import ir.lannetor.barberowner.ui.theme.BarberSpacing
import ir.lannetor.barberowner.ui.theme.BarberStatusColors

@Composable
internal fun ExpensesScreen(state: OwnerUiState, viewModel: OwnerViewModel) {
    // Keyed on Unit, so it runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadExpenses() }
    var title by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var date by remember { mutableStateOf("") }
    // Starts on the first entry of paymentMethods, which is CASH.
    var method by remember { mutableStateOf(paymentMethods.first()) }
    var notes by remember { mutableStateOf("") }
    // A non-null value opens the void dialog for that expense, and null closes it.
    var voiding by remember { mutableStateOf<Expense?>(null) }
    var reason by remember { mutableStateOf("") }
    ScreenPage("هزینه‌ها") {
        InfoCard {
            Text("هزینه جدید", fontWeight = FontWeight.Bold)
            TaggedField("عنوان", title, "expense_title") { title = it }
            TaggedField("دسته‌بندی", category, "expense_category") { category = it }
            TaggedField("مبلغ (تومان)", amount, "expense_amount", number = true) { amount = it }
            TaggedField("تاریخ (yyyy-MM-dd، اختیاری)", date, "expense_date") { date = it }
            ChoiceChips("روش پرداخت", paymentMethods.map { it to paymentMethodLabel(it) }, method) { method = it }
            TaggedField("یادداشت", notes, "expense_notes") { notes = it }
            // Parsed on every recomposition. A null result, for example from "12a", keeps the
            // submit button disabled.
            val toman = tomans(amount)
            Button({
                viewModel.createExpense(
                    buildMap {
                        put("title", title.trim())
                        put("category", category.trim())
                        // The button is enabled only when toman is non-null, so the 0L branch
                        // exists only to satisfy the type. For example, "۱۲۰۰۰" is sent as 12000L.
                        put("amount", toman ?: 0L)
                        put("paymentMethod", method)
                        // The yyyy-MM-dd hint in the label is not checked here, and the trimmed
                        // text is sent as typed.
                        date.trim().takeIf { it.isNotEmpty() }?.let { put("expenseDate", it) }
                        notes.trim().takeIf { it.isNotEmpty() }?.let { put("notes", it) }
                    },
                )
            }, ButtonWidth, !state.loading && title.isNotBlank() && category.isNotBlank() && toman != null) { Text("ثبت هزینه") }
        }
        state.expenses.forEach { expense ->
            InfoCard {
                Text(expense.title, fontWeight = FontWeight.Bold)
                FigureRow(expense.category, formatMoney(expense.amount))
                FigureRow(expense.displayDate, paymentMethodLabel(expense.paymentMethod))
                // VOID is coloured as danger, and every other status, including unknown ones, as
                // success.
                val void = expense.status == "VOID"
                Text(statusLabel(expense.status), color = if (void) BarberStatusColors.Danger else BarberStatusColors.Success)
                expense.notes?.let { Text(it) }
                // Only RECORDED expenses can be voided. VOID or any other status shows no button.
                if (expense.status == "RECORDED") {
                    OutlinedButton(
                        onClick = { reason = ""; voiding = expense },
                        enabled = !state.loading,
                        modifier = Modifier.heightIn(min = BarberDimensions.TouchTarget),
                    ) { Text("ابطال") }
                }
            }
        }
        if (state.expensesPagination.hasNext) LoadMoreButton(viewModel::loadMoreExpenses)
    }
    // Voiding needs a reason; nothing is sent until the owner confirms with one.
    voiding?.let { expense ->
        AlertDialog(
            onDismissRequest = { voiding = null },
            title = { Text("ابطال هزینه") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(BarberSpacing.Sm)) {
                    Text("«${expense.title}» باطل شود؟ دلیل آن را بنویسید.")
                    TaggedField("دلیل ابطال", reason, "void_reason") { reason = it }
                }
            },
            confirmButton = {
                TextButton(onClick = { viewModel.voidExpense(expense.id, reason.trim()); voiding = null }, enabled = reason.isNotBlank()) {
                    Text("باطل شود")
                }
            },
            dismissButton = { TextButton(onClick = { voiding = null }) { Text("انصراف") } },
        )
    }
}
