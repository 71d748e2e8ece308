/*
 * UI tests for the home dashboard, the appointments list and direct booking. waitForFigure is
 * defined here and shared with the other ui tests. Figures are compared as the app renders them:
 * counts in Persian digits and money through the stub's money(...).formattedFa. Each test signs in
 * and waits for the home screen before acting.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.clickText
import ir.lannetor.barberowner.openMore
import ir.lannetor.barberowner.openTab
import ir.lannetor.barberowner.signIn
import ir.lannetor.barberowner.stubs.money
import ir.lannetor.barberowner.stubs.today
import ir.lannetor.barberowner.waitForNoText
import ir.lannetor.barberowner.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Waits for a FigureRow showing this label with this value. */
internal fun ComposeTestRule.waitForFigure(label: String, value: String) = waitUntil(15_000) {
    // Both texts must be on one node. hasText reads the node's whole text list, which for a merged
    // row includes its children's texts. The wait times out after 15 s.
    onAllNodes(hasText(label) and hasText(value)).fetchSemanticsNodes().isNotEmpty()
}

@RunWith(RobolectricTestRunner::class)
class HomeAndAppointmentsTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun homeShowsDashboardAndOpensRoutes() {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        // Seeded today: five appointments (one completed, unpaid), three waiting in the queue, one sale.
        rule.waitForFigure("نوبت‌های امروز", "۵")
        rule.waitForFigure("انجام‌شده امروز", "۱")
        rule.waitForFigure("درآمد", money(80_000).formattedFa)
        rule.waitForFigure("انعام", money(20_000).formattedFa)
        rule.waitForFigure("صف حضوری", "۳")
        rule.waitForFigure("آرایشگران فعال", "۳")
        // This count is matched in Latin digits, unlike the dashboard figures.
        rule.waitForText("4 مورد نیازمند توجه", substring = true)
        rule.waitForText("نفر بعدی: نیما صادقی")
        // A dashboard shortcut switches tabs: this one must leave the queue tab selected.
        rule.clickText("مدیریت صف")
        rule.onNodeWithTag("tab_queue").assertIsSelected()
        rule.openTab("home")
        // Quick entry leaves home for a route that selects no home tab.
        rule.clickText("ثبت سریع")
        rule.waitForNoText("اولویت‌های امروز")
        rule.onNodeWithTag("tab_home").assertIsNotSelected()
        rule.openTab("home")
        // The checkout tab is excluded so that only the home shortcut matches. onNode needs
        // exactly one match.
        rule.onNode(hasText("پرداخت") and hasClickAction() and !hasTestTag("tab_checkout")).performScrollTo().performClick()
        rule.waitForText("تسویه حساب")
        rule.onNodeWithTag("tab_checkout").assertIsSelected()
    }

    @Test fun appointmentsSwitchRangeOpenDetailsAndChangeStatus() {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openTab("appointments"); rule.waitForText("سعید محمدی")
        rule.clickText("این هفته")
        rule.clickText("سعید محمدی")
        rule.waitForText("سوابق مشتری")
        rule.waitForText("اصلاح مو · علی رضایی · انجام شده", substring = true)
        // Marking the customer present closes the details, and the 12:00 row then shows the new
        // status.
        rule.clickText("حاضر شده")
        rule.waitForNoText("سوابق مشتری")
        // persianDigits turns the time into the digits the app displays.
        rule.waitForText("${persianDigits("12:00")} · حاضر شده", substring = true)
    }

    @Test fun bookingCreatesAppointmentShownInTheWeek() {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openMore("رزرو مستقیم"); rule.waitForText("کیان جعفری")
        rule.clickText("کیان جعفری")
        rule.clickText("اصلاح ریش ·", substring = true)
        rule.clickText("حسین موسوی")
        rule.onNodeWithTag("booking_date").performTextReplacement(today().plusDays(1).toString())
        rule.onNodeWithTag("booking_time").performTextReplacement("11:15")
        rule.clickText("ثبت نوبت")
        rule.waitForText("رزرو مستقیم ثبت شد.")
        val booked = "${persianDigits("11:15")} · تأیید شده"
        rule.openTab("appointments"); rule.waitForText("سعید محمدی")
        // The booking for tomorrow at 11:15 must be absent from the default range and appear only
        // after switching to this week.
        rule.onAllNodes(hasText(booked, substring = true)).assertCountEquals(0)
        rule.clickText("این هفته")
        rule.waitForText(booked, substring = true)
    }
}
