package ir.lannetor.barberowner

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ir.lannetor.barberowner.stubs.BarberStubServer
import org.junit.rules.ExternalResource

/**
 * Runs the stand-in backend of stubs/ on a free loopback port for one test and points the app's
 * barber.api.url at it. Order it before the compose rule, which starts MainActivity.
 */
class StubServerRule(
    private val accessTokenSeconds: Long = 900,
    private val enabledModules: List<String> = BarberStubServer.ALL_MODULES,
) : ExternalResource() {
    lateinit var server: BarberStubServer

    override fun before() {
        server = BarberStubServer(accessTokenSeconds, enabledModules).start()
        System.setProperty("barber.api.url", server.baseUrl)
    }

    override fun after() {
        server.stop()
    }
}

/** Waits until a node with this text (or containing it) exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) {
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Waits until no node with this text is left. */
fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
    waitUntil(timeoutMillis) {
        onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isEmpty()
    }
}

/** Signs in through the sign-in screen and waits for the owner's home. */
fun ComposeTestRule.signIn(
    email: String = BarberStubServer.OWNER_EMAIL,
    password: String = BarberStubServer.OWNER_PASSWORD,
) {
    waitForText("ورود مدیر آرایشگاه")
    onNodeWithTag("email").performTextReplacement(email)
    onNodeWithTag("password").performTextReplacement(password)
    onNodeWithText("ورود").performClick()
}

/** Opens a bottom tab by its route. */
fun ComposeTestRule.openTab(route: String) {
    onNodeWithTag("tab_$route").performClick()
    waitForIdle()
}

/** Opens a route that More lists, by its link's label. */
fun ComposeTestRule.openMore(label: String) {
    openTab("more")
    waitForText(label)
    onNodeWithText(label).performScrollTo().performClick()
    waitForIdle()
}

fun SemanticsNodeInteractionsProvider.clickText(text: String, substring: Boolean = false) {
    onNodeWithText(text, substring = substring).performScrollTo().performClick()
}
