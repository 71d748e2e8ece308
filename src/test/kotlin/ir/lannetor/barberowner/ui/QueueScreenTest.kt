/*
 * Walks the owner through the queue screen against the server that StubServerRule runs. The steps
 * are signing in, adding a walk-in, assigning a barber, calling the next person and moving them
 * on, cancelling a visit and checking in a booked appointment. Each step waits for the text it
 * expects, so the steps must stay in this order, and each relies on the queue state the step
 * before left.
 */
package ir.lannetor.barberowner.ui

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.clickText
import ir.lannetor.barberowner.openTab
import ir.lannetor.barberowner.signIn
import ir.lannetor.barberowner.waitForNoText
import ir.lannetor.barberowner.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueScreenTest {
    /**
     * Order 0 makes the server rule the outer one, so the server is up before MainActivity starts
     * and stops only after it.
     */
    @get:Rule(order = 0) val server = StubServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The confirm button shows up only once its dialog is open, so it is waited for before the
     * click.
     */
    private fun confirm() {
        rule.waitForText("تأیید")
        rule.onNodeWithText("تأیید").performClick()
    }

    /** Seeded queue: three waiting walk-ins of 30, 20 and 45 minutes' service. */
    @Test fun queueJourney() {
        rule.signIn(); rule.waitForText("اولویت‌های امروز")
        rule.openTab("queue"); rule.waitForText("1. نیما صادقی")

        rule.onNodeWithTag("queue_customer_name").performScrollTo().performTextReplacement("رضا تازه‌وارد")
        rule.clickText("رنگ مو")
        rule.clickText("افزودن به صف")
        // The newcomer joins behind the three seeded entries; the 95 minutes are their service
        // times ahead of position 4, 30 + 20 + 45.
        rule.waitForText("4. رضا تازه‌وارد")
        rule.waitForText("زمان انتظار تقریبی: 95 دقیقه")

        // onFirst takes the first entry's button; the assign_user-barber-1 tag then picks علی
        // رضایی.
        rule.onAllNodesWithText("انتخاب/تغییر آرایشگر").onFirst().performScrollTo().performClick()
        rule.onNodeWithTag("assign_user-barber-1").performClick()
        rule.waitForText("آرایشگر: علی رضایی")

        // Calling next moves the first waiting entry to CALLED; its next-step button then offers
        // IN_SERVICE, which takes effect only after confirm.
        rule.clickText("فراخوانی نفر بعدی")
        rule.waitForText("وضعیت: ${queueStatusLabel("CALLED")}")
        rule.clickText("بعدی: ${queueStatusLabel("IN_SERVICE")}")
        confirm()
        rule.waitForText("وضعیت: ${queueStatusLabel("IN_SERVICE")}")

        // onLast is the newcomer's button; its line stays at position 4 while the dialog is open
        // and goes only once it is confirmed.
        rule.onAllNodesWithText("لغو مراجعه").onLast().performScrollTo().performClick()
        rule.waitForText("مراجعه رضا تازه‌وارد از صف لغو شود؟")
        rule.waitForText("4. رضا تازه‌وارد")
        confirm()
        rule.waitForNoText("4. رضا تازه‌وارد")

        // Checking in the first listed booked appointment puts its customer in the queue, again at
        // position 4 now the newcomer has left.
        rule.onAllNodesWithText("ثبت حضور").onFirst().performScrollTo().performClick()
        rule.waitForText("4. سعید محمدی")
    }
}
