/*
 * Drives checkout end to end against the stub server. The server rule has order 0, so it runs
 * before the compose rule starts MainActivity, and the app sees the stub URL. payHaircut signs in,
 * opens the checkout tab and picks the seeded haircut. It waits for the 150,000 balance, enters
 * the given amount and a 20,000 tip, and pays by card.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.clickText
import ir.lannetor.barberowner.openTab
import ir.lannetor.barberowner.signIn
import ir.lannetor.barberowner.stubs.money
import ir.lannetor.barberowner.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Today's completed, unpaid haircut (150,000 tomans); pays [amount] by card. */
    private fun payHaircut(amount: String) {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openTab("checkout"); rule.waitForText("امیر حسینی · اصلاح مو", substring = true)
        rule.clickText("امیر حسینی · اصلاح مو", substring = true)
        rule.waitForFigure("مانده", money(150_000).formattedFa)
        rule.onNodeWithTag("payment_amount").performTextReplacement(amount)
        rule.onNodeWithTag("payment_tip").performTextReplacement("20000")
        rule.clickText("کارت")
        rule.clickText("ثبت پرداخت")
    }

    @Test fun paymentShowsReceiptAndNewBalance() {
        // Paying 100,000 of 150,000 leaves 50,000, with partial status. The 20,000 tip does not
        // reduce the balance.
        payHaircut("100000")
        rule.waitForText("رسید پرداخت")
        rule.waitForFigure("مبلغ", money(100_000).formattedFa)
        rule.waitForFigure("روش", "کارت")
        rule.waitForFigure("مانده جدید", money(50_000).formattedFa)
        rule.waitForFigure("وضعیت پرداخت", "پرداخت ناقص")
    }

    @Test fun paymentOverTheBalanceShowsServerMessage() {
        // 200,000 exceeds the 150,000 balance, so the server rejects it and the screen shows the
        // server's own message.
        payHaircut("200000")
        rule.waitForText("مبلغ پرداخت از مانده حساب بیشتر است.")
    }
}
