/*
 * UI tests for expenses, a custom-range report and the assistant chat. Each test signs in and
 * opens its page from More through open. The expense test records a rent expense, then cancels and
 * confirms voiding it. The report test checks server figures for a five-day range. The assistant
 * test confirms one queue call and drops another.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.clickText
import ir.lannetor.barberowner.openMore
import ir.lannetor.barberowner.signIn
import ir.lannetor.barberowner.stubs.money
import ir.lannetor.barberowner.stubs.today
import ir.lannetor.barberowner.waitForNoText
import ir.lannetor.barberowner.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExpensesReportsAssistantTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun open(label: String) {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openMore(label)
    }

    /**
     * Adds a sibling with the text اجاره مغازه to any matcher. This ties status labels and void
     * buttons to the new rent expense and not to seeded rows such as قبض برق.
     */
    private fun inRent(matcher: SemanticsMatcher) = matcher and hasAnySibling(hasText("اجاره مغازه"))

    @Test fun recordedExpenseShowsAndVoidsAfterConfirming() {
        open("هزینه‌ها"); rule.waitForText("قبض برق")
        rule.onNodeWithTag("expense_title").performTextReplacement("اجاره مغازه")
        rule.onNodeWithTag("expense_category").performTextReplacement("اجاره")
        rule.onNodeWithTag("expense_amount").performTextReplacement("5000000")
        rule.clickText("کارت")
        rule.clickText("ثبت هزینه")
        rule.waitForText("هزینه ثبت شد.")
        // The figure's label is the category اجاره, and its value is 5,000,000.
        rule.waitForFigure("اجاره", money(5_000_000).formattedFa)
        rule.onNode(inRent(hasText("ثبت شده"))).assertExists()
        // Cancelling the dialog sends nothing; confirming needs a reason.
        rule.onNode(inRent(hasText("ابطال"))).performScrollTo().performClick()
        // After cancelling, the dialog title is gone and no expense shows as voided.
        rule.onNodeWithText("انصراف").performClick()
        rule.waitForNoText("ابطال هزینه")
        rule.onNode(hasText("باطل شده")).assertDoesNotExist()
        rule.onNode(inRent(hasText("ابطال"))).performScrollTo().performClick()
        // The confirm button stays disabled until a reason is typed.
        rule.onNodeWithText("باطل شود").assertIsNotEnabled()
        rule.onNodeWithTag("void_reason").performTextReplacement("ثبت تکراری")
        rule.onNodeWithText("باطل شود").performClick()
        rule.waitForText("هزینه باطل شد.")
        rule.onNode(inRent(hasText("باطل شده"))).assertExists()
        rule.onNode(inRent(hasText("دلیل ابطال: ثبت تکراری"))).assertExists()
        // A voided expense no longer offers the void button.
        rule.onNode(inRent(hasText("ابطال"))).assertDoesNotExist()
    }

    @Test fun customRangeReportShowsServerFigures() {
        // Today's five appointments show first, which also signals that the default report has
        // loaded.
        open("گزارش‌ها"); rule.waitForFigure("نوبت‌ها", "۵")
        rule.clickText("بازه دلخواه")
        rule.onNodeWithTag("report_start").performTextReplacement(today().minusDays(5).toString())
        rule.onNodeWithTag("report_end").performTextReplacement(today().minusDays(1).toString())
        rule.clickText("نمایش گزارش")
        // Seeded in those days: haircut+beard completed and paid 200,000 + 30,000 tip (day -1), haircut
        // completed and paid 150,000 (day -3), beard no-show (day -5), and a sale of two haircuts
        // (300,000 less 30,000 discount, day -2).
        rule.waitForFigure("نوبت‌ها", "۳")
        rule.waitForFigure("انجام شده", "۲")
        rule.waitForFigure("لغو شده", "۰")
        rule.waitForFigure("عدم حضور", "۱")
        // Income is 200,000 + 150,000 + 270,000 from the sale = 620,000. The 30,000 tip is counted
        // separately, and the no-show adds nothing.
        rule.waitForFigure("درآمد", money(620_000).formattedFa)
        rule.waitForFigure("انعام", money(30_000).formattedFa)
        rule.waitForFigure("اصلاح مو", "۳ بار · ${money(450_000).formattedFa}")
        rule.waitForText("سعید محمدی · اصلاح مو", substring = true)
    }

    /**
     * Replaces the message field's text, then taps send.
     */
    private fun send(message: String) {
        rule.onNodeWithTag("assistant_message").performTextReplacement(message)
        rule.clickText("ارسال")
    }

    @Test fun assistantRepliesAndConfirmationIsCarriedOutOrDropped() {
        open("دستیار")
        send("وضعیت صف")
        rule.waitForText("در حال حاضر ۳ نفر در صف منتظرند", substring = true)
        rule.onNode(hasText("وضعیت صف")).assertExists() // the sent line; the field is empty again
        send("فراخوانی نفر بعدی")
        rule.waitForText("نفر بعدی صف «نیما صادقی» است.", substring = true)
        // Confirming calls the next person, so the queue falls from 3 to 2. Dropping the second
        // request must leave it at 2, which the last status check proves.
        rule.clickText("تأیید و انجام")
        rule.waitForText("«نیما صادقی» فراخوانی شد. ۲ نفر هنوز منتظرند.")
        rule.waitForNoText("تأیید و انجام")
        send("فراخوانی نفر بعدی")
        rule.waitForText("نفر بعدی صف «کیان جعفری» است.", substring = true)
        rule.clickText("انصراف")
        rule.waitForText("درخواست فراخوانی لغو شد و کاری انجام نشد.")
        rule.waitForNoText("تأیید و انجام")
        send("وضعیت صف")
        rule.waitForText("در حال حاضر ۲ نفر در صف منتظرند", substring = true)
    }
}
