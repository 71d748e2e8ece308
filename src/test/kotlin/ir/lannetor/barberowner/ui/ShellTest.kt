/*
 * Checks the app shell against a server started with every module but queue and expenses. It
 * covers sign-in and sign-out, how a left-out module disappears, the error and retry path of a
 * failed request, and the offline banner. Each test drives MainActivity through the compose rule
 * and waits on its Persian texts; HOME and SIGN_IN are the headings of the home and sign-in
 * screens.
 */
package ir.lannetor.barberowner.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.lannetor.barberowner.StubServerRule
import ir.lannetor.barberowner.clickText
import ir.lannetor.barberowner.openMore
import ir.lannetor.barberowner.openTab
import ir.lannetor.barberowner.signIn
import ir.lannetor.barberowner.stubs.BarberStubServer
import ir.lannetor.barberowner.waitForNoText
import ir.lannetor.barberowner.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val HOME = "اولویت‌های امروز"
private const val SIGN_IN = "ورود مدیر آرایشگاه"

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Lower order makes this the outer rule, so the server runs before the activity starts;
     * leaving out queue and expenses is what the second test relies on.
     */
    @get:Rule(order = 0)
    val server = StubServerRule(enabledModules = BarberStubServer.ALL_MODULES - "queue" - "expenses")

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInWithTheSeededOwnerAndSignOut() {
        rule.waitForText(SIGN_IN)
        // Submitting with both fields empty first gives the prompt to fill them in; a wrong
        // password then gives the wrong-credentials message before the real sign-in.
        rule.onNodeWithText("ورود").performClick()
        rule.waitForText("ایمیل و رمز عبور را وارد کنید.")
        rule.signIn(password = "wrong")
        rule.waitForText("ایمیل یا رمز عبور اشتباه است.")
        rule.signIn()
        rule.waitForText(HOME)
        rule.onNodeWithText("خروج").performClick()
        rule.waitForText(SIGN_IN)
    }

    @Test
    fun aModuleThatBootstrapLeavesOutHasNoTabNoLinkAndNoScreen() {
        rule.signIn()
        rule.waitForText(HOME)
        // A left-out module has no tab. Reports, still enabled, opens from More, while expenses
        // has no entry there. The home link to queue management leads to the not-enabled message
        // instead of the screen.
        rule.onAllNodesWithTag("tab_queue").assertCountEquals(0)
        rule.openMore("گزارش‌ها")
        rule.openTab("more")
        rule.onAllNodesWithText("هزینه‌ها").assertCountEquals(0)
        rule.openTab("home")
        rule.clickText("مدیریت صف")
        rule.waitForText("این بخش برای آرایشگاه شما فعال نیست.")
    }

    @Test
    fun aFailedRequestShowsItsMessageAndRetryReplaysIt() {
        rule.signIn()
        rule.waitForText(HOME)
        // The port is kept so the server can come back on the same one the app already talks to.
        val port = server.server.port
        server.server.stop()
        rule.openTab("appointments")
        rule.waitForText("ارتباط با سرور برقرار نشد", substring = true)
        server.server.start(port)
        // Retry resends the failed request; the error text must go and the appointment of امیر
        // حسینی must show.
        rule.onNodeWithText("تلاش دوباره").performClick()
        rule.waitForNoText("ارتباط با سرور برقرار نشد", substring = true)
        rule.waitForText("امیر حسینی", substring = true)
    }

    @Test
    fun theOfflineBannerShowsWhileThereIsNoNetwork() {
        val banner = "اتصال اینترنت برقرار نیست"
        rule.waitForText(SIGN_IN)
        rule.onAllNodesWithText(banner, substring = true).assertCountEquals(0)
        // Robolectric's shadow lets the test clear and restore the active network, and the test
        // itself announces the loss and the return to every registered callback on the UI thread.
        val manager = rule.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Taken before the network info is cleared, so the same Network goes to both onLost and
        // onAvailable.
        val network = manager.activeNetwork!!
        val shadow = shadowOf(manager)
        // Kept so the same active network can be put back afterwards.
        val active = manager.activeNetworkInfo
        shadow.setActiveNetworkInfo(null)
        rule.runOnUiThread { shadow.networkCallbacks.forEach { it.onLost(network) } }
        rule.waitForText(banner, substring = true)
        shadow.setActiveNetworkInfo(active)
        rule.runOnUiThread { shadow.networkCallbacks.forEach { it.onAvailable(network) } }
        rule.waitForNoText(banner, substring = true)
    }
}
