/*
 * UI tests for searching and editing a customer and for recording walk-in sales. The helpers
 * scroll before typing or tapping, because targets can sit below the fold of long pages. toman
 * formats with the app's own formatMoney, so expected strings match the rendered ones exactly.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.clickText
import ir.lannetor.barberowner.data.MobileMoney
import ir.lannetor.barberowner.openMore
import ir.lannetor.barberowner.signIn
import ir.lannetor.barberowner.waitForNoText
import ir.lannetor.barberowner.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomersAndWalkInTest {
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun toman(amount: Long) = formatMoney(MobileMoney(amountToman = amount))

    private fun search(query: String) {
        type("customer_search", query)
        rule.clickText("جستجو")
    }

    @Test fun searchOpenAndEditCustomer() {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openMore("مشتریان"); rule.waitForText("امیر حسینی")

        // A name with no match shows the empty message. A matching query narrows the list so that
        // امیر حسینی disappears.
        search("نام ناموجود")
        rule.waitForText("مشتری‌ای پیدا نشد.")
        search("کاظمی")
        rule.waitForText("مهدی کاظمی")
        rule.waitForNoText("امیر حسینی")

        rule.clickText("مهدی کاظمی")
        rule.waitForText("برچسب‌ها: مشتری ثابت")
        // Both fields are replaced and saved. The details then show the new values, and after
        // closing, the list row carries the new phone.
        type("customer_phone", "09990001122")
        type("customer_notes", "رنگ مو هر دو ماه")
        rule.clickText("ذخیره تغییرات")
        rule.waitForText("تلفن: 09990001122")
        rule.waitForText("یادداشت: رنگ مو هر دو ماه")
        rule.clickText("بستن پرونده")
        rule.waitForText("09990001122")
    }

    /** Seeded prices: اصلاح مو (svc-1) 150,000 and اصلاح ریش (svc-2) 80,000 tomans. */
    @Test fun recordSaleAndOpenReceipts() {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openMore("دریافت حضوری"); rule.waitForText("نمایش رسید")

        // Several rows offer a receipt, and the first one is opened. Its seeded total is 100,000.
        rule.onAllNodesWithText("نمایش رسید").onFirst().performScrollTo().performClick()
        rule.waitForText("رسید فروش")
        rule.waitForText("مبلغ کل: ${toman(80_000 + 20_000)}")
        rule.clickText("بستن رسید")
        rule.waitForNoText("رسید فروش")

        type("walk_in_customer_name", "آرش پاکزاد")
        rule.clickText("علی رضایی")
        tap("add_svc-1"); tap("add_svc-1"); tap("add_svc-2")
        // The discount is typed in Persian digits and the tip in Latin digits. The expected 20,000
        // discount shows both are read as numbers.
        type("walk_in_discount", "۲۰۰۰۰")
        type("walk_in_tip", "10000")
        rule.clickText(paymentMethodLabel("CARD"))
        rule.clickText("ثبت فروش")
        // 300,000 + 80,000 − 20,000 + 10,000 = 370,000.
        val total = 2 * 150_000L + 80_000 - 20_000 + 10_000
        rule.waitForText("رسید فروش ثبت‌شده")
        rule.waitForText("تخفیف: ${toman(20_000)}")
        rule.waitForText("مبلغ کل: ${toman(total)}")
        // The new list row shows the payment method label and that total.
        rule.waitForText("${paymentMethodLabel("CARD")} · ${toman(total)}")
        rule.clickText("پاک کردن رسید")
        rule.waitForNoText("رسید فروش ثبت‌شده")
    }
}
